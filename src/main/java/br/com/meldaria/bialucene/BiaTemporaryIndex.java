/*
 * Turns a JSON array of plain-text options into a temporary Lucene index and answers a free-text
 * query with the positions of the best-matching options. createDocuments tags each option with its
 * array position, and queryDocuments searches with the parsed input as a required clause plus a
 * sloppy phrase clause that only boosts. Hits below half the top score are dropped. Tied hits
 * whose stored texts tokenize alike are settled by counting input words found in each text. Every
 * queryDocuments path that returns closes the index directory, so one instance serves one
 * successful or failed query.
 */
package br.com.meldaria.bialucene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.complexPhrase.ComplexPhraseQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class BiaTemporaryIndex extends BiaLucene {
	
	private static final int MAX_RESULTS = 5;
	private final String[] searchableFields = new String[]{"options"};

	/**
	 * Each option's optionId is its zero-based position in the input array, e.g. ["sim", "não"]
	 * gives ids 0 and 1, so returned ids index straight back into the caller's array.
	 */
	@Override
	protected List<Document> createDocuments(JsonElement input) {
		ArrayList<Document> docs = new ArrayList<>();
		JsonArray options = input.getAsJsonArray();
		int i = 0;
		for (JsonElement opt: options){
			Document document = new Document();
			
			// Stored as well as analyzed, because the tie-breaking helpers reread this text from
			// the hit documents.
			TextField option = new TextField("options", opt.getAsString(), Field.Store.YES);
			document.add(option);
			
			StoredField optionId = new StoredField("optionId", i++);
			document.add(optionId);
			
		    docs.add(document);
		}
		return docs;
	}
	
	@Override
	public ArrayList<Integer> queryDocuments(String input, String[] fields, int maxResults) throws IOException {
		// Results
		ArrayList<Integer> options = new ArrayList<>();

		// Create BooleanQuery builder
		BooleanQuery.Builder booleanBuilder = new BooleanQuery.Builder();

		// Parsed input is added as a required clause
		QueryParser parser = new ComplexPhraseQueryParser(fields[0], brazilianAnalyzer);
		
		Query query;
		try {
			// On a parse error the index is closed and an empty list is returned rather than the
			// exception.
			query = parseQuery(input, parser);
			booleanBuilder.add(query, BooleanClause.Occur.MUST);
		} catch (ParseException e) {
			e.printStackTrace();
			this.getIndexDir().close();
			return options;
		}

		// Phrase query only raises the score of options whose words appear close together
		PhraseQuery.Builder phraseBuilder = new PhraseQuery.Builder();
		// Slop grows with query length: a 7-word input gives 1 + 7/3 = 3 positions of leeway.
		phraseBuilder.setSlop(1 + (this.countWords(input) / 3));
		List<String> terms = tokenizeString(input);
		for (String s : terms) {
			phraseBuilder.add(new Term(fields[0], s));
		}
		booleanBuilder.add(phraseBuilder.build(), BooleanClause.Occur.SHOULD);

		query = booleanBuilder.build();
		TopDocs tops = indexSearcher.search(query, maxResults);

		float firstScore;
		try {
			// No hits leaves scoreDocs empty; the caught index error closes the index and returns
			// the empty list.
			firstScore = tops.scoreDocs[0].score;
		} catch (ArrayIndexOutOfBoundsException e) {
			this.getIndexDir().close();
			return options;
		}

		float score;
		float pastScore = 0;
		Document document;
		Document pastDocument = null;
		int optionId;
		for (ScoreDoc sd : tops.scoreDocs) {
			score = sd.score;

			// Relative cutoff: with a top score of 4.0, hits scoring under 2.0 end the loop, since
			// later hits score no higher.
			if (score/firstScore < 0.50) break;

			document = indexSearcher.doc(sd.doc);
			// pastScore starts at 0 and pastDocument at null, so the first hit is normally just
			// added.
			if (score == pastScore) {
				if (this.areTermsInSameOrder(document, pastDocument)) {
					// Negative means the earlier hit matched more input words, so this one is
					// skipped; positive replaces the earlier hit; zero keeps both.
					int comparison = this.compareDocuments(input, document, pastDocument);
					if (comparison < 0) {
						continue;
					}
					if (comparison > 0) {
						options.remove(options.size()-1);
					}
				}
			} 

			optionId = Integer.parseInt(document.get("optionId"));
			options.add(optionId);
			pastScore = score;

			pastDocument = document;

		}
		
		// Close index to save resources
		this.getIndexDir().close();
		
		return options;

	}
	
	public ArrayList<Integer> queryDocuments(String input, int maxResults) throws IOException {
		return queryDocuments(input, searchableFields, maxResults);
	}
	
	public ArrayList<Integer> queryDocuments(String input) throws IOException {
		return queryDocuments(input, searchableFields, MAX_RESULTS);
	}

	private int countWords(String input) {
		String trim = input.trim();
        if (trim.isEmpty())
            return 0;
        return trim.split("\\s+").length;
	}

	/**
	 * True only when both stored texts analyze to the same number of tokens in the same order.
	 */
	private boolean areTermsInSameOrder(Document doc1, Document doc2) {
		List<String> doc1Terms = tokenizeString(doc1.get(searchableFields[0]));
        List<String> doc2Terms = tokenizeString(doc2.get(searchableFields[0]));

        if (doc1Terms.size() != doc2Terms.size()) return false;

        Iterator<String> iterator1 = doc1Terms.iterator();
        Iterator<String> iterator2 = doc2Terms.iterator();

		String term1;
		String term2;
        while (iterator1.hasNext() && iterator2.hasNext()) {
            term1 = iterator1.next();
            term2 = iterator2.next();
            if (!term1.equals(term2)) return false;
        }
        return true;
	}

	/**
	 * Counts how many stop-word-free input words occur as plain substrings of each lowercased
	 * text, so "car" also counts inside "cartão"; the sign of the difference picks the better
	 * text.
	 */
	private int compareDocuments(String input, Document doc1, Document doc2) throws IOException {	//TODO:Passar os indexSearcher no parâmetro
		String lowerDoc1 = doc1.get(searchableFields[0]).toLowerCase();
		String lowerDoc2 = doc2.get(searchableFields[0]).toLowerCase();

		input = removeStopWords(input);

		int score1 = 0;
		int score2 = 0;

		for (String word: input.trim().split("\\s+")) {
			if (lowerDoc1.contains(word)) score1++;
			if (lowerDoc2.contains(word)) score2++;
		}
		
		return score1 - score2;
	}
	
	public BiaTemporaryIndex (int maxResults) throws IOException {
		super(maxResults);
		// Set right after the base constructor so searches use this scoring.
		super.setSimilarity(new BiaTempSimilarity());
	}
	
	public BiaTemporaryIndex () throws IOException {
		// Defaults to at most 5 results.
		this(MAX_RESULTS);
	}

}
