/*
 * Indexes stored questions, each linked to one or more informations, and finds the stored question
 * closest to a user's text. createDocuments writes one document per question with parallel
 * multi-valued nudsb, nugdg, codgbi and infoName fields. getDocumentInformations splits a hit back
 * into one Information per linked entry. queryDocuments requires a sloppy phrase match of the
 * input tokens. queryExecution requires the parsed input and uses the phrase only to raise scores,
 * keeps hits within 75% of the best, and stores the best question in topQuestion for
 * getTopQuestion. Both searches can be narrowed to given resourceids and to one codusu.
 */
package br.com.meldaria.bialucene;

import br.com.meldaria.bialucene.model.Information;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsQuery;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class BiaQuestions extends BiaLucene {

	/**
	 * Index directory used by the constructors that take no directory.
	 */
	private final static String INDEX_DIR = "questionsLucene";
	/**
	 * By default only the single best question is returned.
	 */
	private final static int MAX_RESULTS = 1;
	/**
	 * Only the first entry is used to build phrase and parsed queries.
	 */
	private final String[] searchableFields = { "question" };

	/**
	 * Pergunta melhor pontuada na última execução de queryExecution
	 */
	private String topQuestion = null;

	/**
	 * Expects a root object with a "questions" array. Each question needs codgbc, codusu,
	 * question, resourceid, qtduso and informations; a missing key throws NullPointerException
	 * outside the try.
	 */
	@Override
	protected List<Document> createDocuments(JsonElement input) {
		
		ArrayList<Document> docs = new ArrayList<Document>();

		FieldType questionType = new FieldType();
		// Positions are needed for the sloppy phrase queries run against this field.
		questionType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		questionType.setStored(true);
		questionType.setTokenized(true);
		questionType.setStoreTermVectors(true);

		JsonArray questions;

		// Only a missing "questions" key, where get returns null, is caught; it is reported and
		// yields an empty list.
		try {
			questions = input.getAsJsonObject().get("questions")
					.getAsJsonArray();
		} catch (NullPointerException e) {
			System.err
					.println("Não foi possível ler o json contendo o escopo de perguntas");
			e.printStackTrace();
			return docs;
		}
		
		for (JsonElement jQuestion: questions) {
			JsonObject quest = jQuestion.getAsJsonObject();

			StoredField codgbcField = new StoredField("codgbc", quest.get(
					"codgbc")
					.getAsInt());

			// Indexed as a number so the codusu filter's NumericRangeQuery can match it; not
			// stored, so it cannot be read back from a hit.
			IntField codusuField = new IntField("codusu", quest.get("codusu")
					.getAsInt(), Field.Store.NO);

			Field question = new Field("question", quest.get("question")
					.getAsString(), questionType);

			// Uses the same field name and exact-term indexing as BiaInfo, so the resourceid
			// filter works identically in both indexes.
			StringField resourceField = new StringField("dashResourceid",
					quest.get("resourceid").getAsString(), Field.Store.YES);

			StoredField qtdusoField = new StoredField("qtduso", quest.get(
					"qtduso").getAsInt());

			JsonArray informations = quest.get("informations").getAsJsonArray();
			
			// One document per question, however many informations it has.
			Document document = new Document();
			
			// Each information appends one value to nudsb, nugdg, codgbi and infoName in the same
			// order, so the i-th values belong together; getDocumentInformations relies on this.
			// The same qtduso field is added once per information, and only its first value is
			// read back. A question without informations gets none of these fields, and its hits
			// produce no Information.
			for (JsonElement jInformation : informations) {
				JsonObject information = jInformation.getAsJsonObject();
				document.add(new StoredField("nudsb", information.get("nudsb")
						.getAsInt()));
				document.add(new StoredField("nugdg", information.get("nugdg")
						.getAsInt()));
				document.add(new StoredField("codgbi", information.get("codgbi")
						.getAsInt()));
				
				document.add(qtdusoField);
				
				Field infoName = new TextField("infoName", information.get(
						"name").getAsString(), Field.Store.YES);
				document.add(infoName);
			}

			document.add(codgbcField);
			document.add(codusuField);
			document.add(question);
			document.add(resourceField);

			docs.add(document);

		}

		return docs;
	}

	/**
	 * Only fields[0] is searched; other entries are ignored. Every hit is expanded with no score
	 * cutoff, so the list can hold more entries than maxResults when a question has several
	 * informations. filtroResourceid must not be null.
	 */
	public ArrayList<Information> queryDocuments(String input, String[] fields,
			int maxResults, List<String> filtroResourceid, int codusu)
			throws IOException {

		ArrayList<Information> infos = new ArrayList<Information>();

		/*
		 * O slop aqui se dá ao maior que zero e deve guardar uma proporção da
		 * quantidade de termos que estão sendo procurados
		 */
		PhraseQuery.Builder phraseBuilder = new PhraseQuery.Builder();
		BooleanQuery.Builder booleanBuilder = new BooleanQuery.Builder();
		
		// Slop grows by one per three words, using integer division: 2 words give 1, 3 give 2, 7
		// give 3.
		phraseBuilder.setSlop(1 + countWords(input) / 3);
		
		// Terms are added in the order tokenizeString returns them, and the phrase match depends
		// on that order.
		for (String s : tokenizeString(input)) {
			phraseBuilder.add(new Term(fields[0], s));
		}

		Query phraseQuery = phraseBuilder.build();
		booleanBuilder.add(phraseQuery, BooleanClause.Occur.MUST);

		if (!filtroResourceid.isEmpty()) {
			List<Term> lista = new ArrayList<Term>();
			for (String filtro : filtroResourceid) {
				lista.add(new Term("dashResourceid", filtro));
			}
			TermsQuery termsQuery = new TermsQuery(lista);
			booleanBuilder.add(termsQuery, BooleanClause.Occur.FILTER);
		}

		// A codusu of zero or less means no user filter; the overloads pass -1 for that.
		if (codusu > 0)
		{
			// A range from codusu to codusu, inclusive at both ends, matches exactly that user's
			// value in the IntField.
			booleanBuilder.add(NumericRangeQuery.newIntRange("codusu", codusu,
					codusu, true, true), BooleanClause.Occur.FILTER);
		}
		
		/* Monta a query da pesquisa */
		Query query = booleanBuilder.build();

		/* Faz a pesquisa no índice */
		TopDocs tops = indexSearcher.search(query, maxResults);

		// Each hit may add several Information entries, all sharing the hit's score.
		for (ScoreDoc sd : tops.scoreDocs) {
			Document document = indexSearcher.doc(sd.doc);
			infos.addAll(getDocumentInformations(document, sd.score));
		}

		return infos;
	}

	/**
	 * Overrides the base three-argument search with no resourceid filter and no user filter.
	 */
	@Override
	public ArrayList<Information> queryDocuments(String input, String[] fields,
			int maxResults) throws IOException {
		return queryDocuments(input, fields, maxResults,
				new ArrayList<String>(), -1);
	}

	

	/**
	 * These overloads default fields to searchableFields, the count to MAX_RESULTS (1), the filter
	 * to an empty list and codusu to -1, and all end in the five-argument search.
	 */
	public ArrayList<Information> queryDocuments(String input,
			int maxResults, List<String> filtroResourceid, int codusu)
			throws IOException {
		return queryDocuments(input, searchableFields, maxResults,
				filtroResourceid, codusu);
	}
	
	public ArrayList<Information> queryDocuments(String input,
			int maxResults, List<String> filtroResourceid)
			throws IOException {
		return queryDocuments(input, searchableFields, maxResults,
				filtroResourceid, -1);
	}

	public ArrayList<Information> queryDocuments(String input)
			throws IOException {
		return queryDocuments(input, searchableFields, MAX_RESULTS);
	}

	public ArrayList<Information> queryDocuments(String input,
			List<String> filtroResourceid, int codusu) throws IOException {
		return queryDocuments(input, searchableFields, MAX_RESULTS,
				filtroResourceid, codusu);
	}

	/**
	 * The parsed input must match, while the phrase is optional and only raises the score of
	 * questions whose words appear close together in order. The filters work as in queryDocuments.
	 */
	public ArrayList<Information> queryExecution(String input, int maxResults, List<String> filtroResourceid, int codusu)
			throws IOException {

		ArrayList<Information> infos = new ArrayList<Information>();

		BooleanQuery.Builder booleanBuilder = new BooleanQuery.Builder();

		PhraseQuery.Builder phraseBuilder = new PhraseQuery.Builder();
		phraseBuilder.setSlop(1 + countWords(input) / 3);
		for (String s : tokenizeString(input))
			phraseBuilder.add(new Term(searchableFields[0], s));

		Query query = phraseBuilder.build();
		booleanBuilder.add(query, BooleanClause.Occur.SHOULD);

		QueryParser queryParser = new QueryParser(searchableFields[0],
				brazilianAnalyzer);

		// If parsing fails, the error is printed and the search continues without the required
		// text clause.
		try {
			query = parseQuery(input, queryParser);
			booleanBuilder.add(query, BooleanClause.Occur.MUST);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (!filtroResourceid.isEmpty())
		{
			List<Term> lista = new ArrayList<Term>();
			for (String filtro : filtroResourceid)
			{
				lista.add(new Term("dashResourceid", filtro));
			}
			TermsQuery termsQuery = new TermsQuery(lista);
			booleanBuilder.add(termsQuery, BooleanClause.Occur.FILTER);
		}
		
		if (codusu > 0)
		{
			booleanBuilder.add(NumericRangeQuery.newIntRange("codusu", codusu,
					codusu, true, true), BooleanClause.Occur.FILTER);
		}
		
		query = booleanBuilder.build();
		
		TopDocs tops = indexSearcher.search(query, maxResults);

		// With no hits the method returns before touching topQuestion, which keeps its earlier
		// value.
		float firstScore = 0f;

		/*
		 * Sem resultados, retorna a lista vazia
		 */

		try {
			firstScore = tops.scoreDocs[0].score;
		} catch (ArrayIndexOutOfBoundsException e) {
			return infos;
		}

		for (ScoreDoc sd : tops.scoreDocs) {
			float score = sd.score;
			// 75% of the best score, stricter than BiaInfo's 70%. Example: with firstScore 4.0, a
			// hit at 3.1 gives 0.775 and is kept, while a hit at 2.9 gives 0.725 and ends the
			// loop.
			if (score / firstScore < .75)
				break;
			Document document = indexSearcher.doc(sd.doc);
			infos.addAll(getDocumentInformations(document, score));
		}

		// topQuestion is only set when an information passed the cutoff; otherwise it keeps the
		// question from the previous call.
		if (!infos.isEmpty())
			topQuestion = infos.get(0).getQuestion();
		return infos;

	}

	/**
	 * Runs queryExecution with no resourceid filter and no user filter.
	 */
	public ArrayList<Information> queryExecution(String input, int maxResults)
			throws IOException {
		return queryExecution(input, maxResults, new ArrayList<String>(), -1);
	}

	/**
	 * Null until a queryExecution call has produced at least one Information.
	 */
	public String getTopQuestion() {
		return topQuestion;
	}

	/**
	 * @param input
	 * @return quantidade de palavras da String
	 */
	private int countWords(String input) {
		// Trimming first matters: "".split gives one empty element, and leading spaces would add
		// an empty first token. For example, "  a b " counts 2 words.
		String trim = input.trim();
		if (trim.isEmpty())
			return 0;
		return trim.split("\\s+").length;
	}

	private ArrayList<Information> getDocumentInformations(Document document,
			double score) {
		ArrayList<Information> infos = new ArrayList<Information>();
		// Pairs the multi-valued fields by index: the i-th nudsb, nugdg, codgbi and infoName
		// describe one information. resourceid, codgbc and qtduso are per question and are read at
		// index 0. Values come back as strings, so numbers go through Integer.parseInt.
		String question = document.get("question");

		String[] infoNames = document.getValues("infoName");
		String[] resourceId = document.getValues("dashResourceid");
		String[] nudsb = document.getValues("nudsb");
		String[] nugdg = document.getValues("nugdg");
		String[] codgbi = document.getValues("codgbi");
		String[] codgbc = document.getValues("codgbc");
		String[] qtduso = document.getValues("qtduso");

		for (int i = 0; i < infoNames.length; i++) {
			Information info = new Information(Integer.parseInt(nudsb[i]),
					Integer.parseInt(nugdg[i]), infoNames[i], resourceId[0],
					Integer.parseInt(codgbi[i]), Integer.parseInt(codgbc[0]),
					Integer.parseInt(qtduso[0]));
			// Every Information from the same hit shares that hit's score and question.
			info.setScore(score);
			info.setQuestion(question);
			infos.add(info);
		}

		return infos;
	}

	/**
	 * No similarity is set here, so BiaQuestions scores with whatever the superclass configures;
	 * the shorter constructors default to "questionsLucene" and 1 result.
	 */
	public BiaQuestions(String dir, int defaultMaxResults) throws IOException {
		super(dir, defaultMaxResults);
	}

	public BiaQuestions(int defaultMaxResults) throws IOException {
		this(INDEX_DIR, defaultMaxResults);
	}

	public BiaQuestions() throws IOException {
		this(INDEX_DIR, MAX_RESULTS);
	}
}
