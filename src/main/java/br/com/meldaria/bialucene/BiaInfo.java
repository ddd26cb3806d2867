/*
 * Turns a JSON tree of dashboards, their gadgets and each gadget's informations into Lucene
 * documents, then searches them across several text fields. createDocuments flattens the tree so
 * each information becomes one document that also carries copies of its gadget's and dashboard's
 * fields, so a match on dashboard text returns every information under that dashboard. The
 * queryDocuments overloads fill in default fields, result count and an empty resourceid filter
 * before reaching the four-argument version. That version keeps only hits scoring at least 70% of
 * the best one, then rescales them so the best becomes 100. Each constructor hands a BiaSimilarity
 * to the inherited setSimilarity.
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
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsQuery;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class BiaInfo extends BiaLucene {

	/**
	 * Index directory used by the constructors that take no directory.
	 */
	private final static String INDEX_DIR = "infoLucene";
	/**
	 * Result count used when a caller gives none, and by the no-argument constructor.
	 */
	private final static int MAX_RESULTS = 20;
	/**
	 * Fields a query is parsed against when the caller names none; dashResourceid is not among
	 * them, so it is reached only through the resourceid filter.
	 */
	private final static String[] SEARCHABLE_FIELDS = { "dashTitle",
			"dashDescription", "dashGroup", "gadgetTitle", "gadgetDescription",
			"infoName", "gadgetCategory" };

	/**
	 * Expects a root object whose "dashboards" array holds objects with a "gadgets" array, each
	 * gadget holding an "informations" array. One Document is produced per information, so a
	 * dashboard without gadgets, or a gadget without informations, adds nothing to the index.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected List<Document> createDocuments(JsonElement input) {

		ArrayList<Document> docs = new ArrayList<Document>();

		/* Campos de título: indexados apenas por documento */
		FieldType titleType = new FieldType();
		// Only the set of documents containing a term is kept, without frequencies or positions,
		// so repeating a word in a title does not raise its score.
		titleType.setIndexOptions(IndexOptions.DOCS);
		titleType.setStored(true);
		titleType.setTokenized(true);
		titleType.setStoreTermVectors(true);

		/* Campos de descrição: indexados com frequências e posições */
		FieldType descriptionType = new FieldType();
		// Frequencies and positions are kept here, so repeated words add to the score and word
		// order is available to phrase matching.
		descriptionType
				.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
		descriptionType.setStored(true);
		descriptionType.setTokenized(true);
		descriptionType.setStoreTermVectors(true);

		JsonArray dashes;

		// Only a missing "dashboards" key, where get returns null, is caught; it is reported and
		// turned into an empty list of documents.
		try {
			dashes = input.getAsJsonObject().get("dashboards").getAsJsonArray();
		} catch (NullPointerException e) {
			System.err
					.println("Não foi possível ler o json contendo o escopo de informações");
			e.printStackTrace();
			return docs;
		}

		for (JsonElement jDash : dashes) {

			JsonObject dash = jDash.getAsJsonObject();
			// Each dashboard needs nudsb, title, resourceid, description and gadgets; group may be
			// absent and is then empty. A missing key throws NullPointerException outside the try.
			int codDash = dash.get("nudsb").getAsInt();

			// Stored but not indexed: read back from a hit, never matched by a query.
			StoredField dashCodField = new StoredField("nudsb", codDash);

			Field dashTitle = new Field("dashTitle", dash.get("title")
					.getAsString(), titleType);

			// Index-time boost; a dashboard title weighs less than its description (0.6) and far
			// less than an information name (2.2).
			dashTitle.setBoost(0.4f);

			// StringField indexes the whole value as one untokenized term, which is what the
			// exact-match Term filter in queryDocuments needs.
			StringField dashResourceField = new StringField("dashResourceid",
					dash.get("resourceid").getAsString(), Field.Store.YES);
			Field dashDescription = new Field("dashDescription", dash.get(
					"description").getAsString(), descriptionType);

			dashDescription.setBoost(0.6f);
			// An absent group becomes an empty string, which produces no searchable terms.
			Field dashGroup = new TextField("dashGroup", dash.has("group") ? dash
					.get("group").getAsString() : "", Field.Store.YES);

			JsonArray gadgets = dash.get("gadgets").getAsJsonArray();

			// The dashboard fields built above are reused unchanged for every gadget and every
			// information under this dashboard.
			for (JsonElement jGadget : gadgets) {
				JsonObject gadget = jGadget.getAsJsonObject();

				StoredField gadgetCodField = new StoredField("nugdg", gadget
						.get("nugdg").getAsInt());

				Field gadgetTitle = new Field("gadgetTitle", gadget
						.get("title").getAsString(), titleType);

				gadgetTitle.setBoost(0.6f);
				Field gadgetDescription = new Field("gadgetDescription",
						gadget.get("description").getAsString(),
						descriptionType);

				gadgetDescription.setBoost(0.6f);

				Field gadgetCategory = new TextField("gadgetCategory",
						gadget.get("category").getAsString(), Field.Store.YES);

				JsonArray informations = gadget.get("informations")
						.getAsJsonArray();
				for (JsonElement jInformation : informations) {
					// A fresh Document per information; the dashboard and gadget Field instances
					// are shared by all documents of the same dashboard or gadget.
					Document document = new Document();
					JsonObject info = jInformation.getAsJsonObject();

					StoredField infoCodField = new StoredField("codgbi", info
							.get("codgbi").getAsInt());

					Field infoName = new TextField("infoName", info.get("name")
							.getAsString(), Field.Store.YES);
					// The highest boost of any field, so a match on the information's own name
					// outranks matches on its dashboard or gadget text.
					infoName.setBoost(2.2f);

					document.add(dashCodField);
					document.add(dashTitle);
					document.add(dashResourceField);
					document.add(dashDescription);
					document.add(dashGroup);
					document.add(gadgetCodField);
					document.add(gadgetTitle);
					document.add(gadgetDescription);
					document.add(gadgetCategory);
					document.add(infoCodField);
					document.add(infoName);

					docs.add(document);
				}
			}
		}

		return docs;
	}

	/**
	 * filtroResourceid must not be null, since isEmpty is called on it; an empty list means no
	 * filtering. A parse error is printed and yields an empty list rather than an exception.
	 */
	public ArrayList<Information> queryDocuments(String input,
			String[] fields, int maxResults, List<String> filtroResourceid)
			throws IOException {

		ArrayList<Information> infos = new ArrayList<Information>();

		/* 
		 * Procura nos múltiplos campos informados
		 * 
		 */
        
		MultiFieldQueryParser mult = new MultiFieldQueryParser(fields,
				brazilianAnalyzer);
		
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
		Query multQuery;
		try {
			multQuery = parseQuery(input, mult);
		} catch (ParseException e) {
			e.printStackTrace();
			return infos;
		}
        
		// MUST makes the parsed text a requirement and the only clause that contributes to the
		// score.
		builder.add(multQuery, BooleanClause.Occur.MUST);
		/* Caso um array não vazio seja passado como argumento,
		 * o filtro para resourceId será adicionado à consulta 
		 * feita ao índice, e será então processado como uma
		 * cláusula FILTER, não afetando a pontuação
		 * */
		
		if (!filtroResourceid.isEmpty())
		{
			List<Term> lista = new ArrayList<Term>();
			for (String filtro : filtroResourceid)
			{
				// Each value is matched as one whole term against the untokenized dashResourceid
				// field, so "abc" does not match "abc.def".
				lista.add(new Term("dashResourceid", filtro));
			}
			// TermsQuery matches a document holding any one of the listed ids.
			TermsQuery termsQuery = new TermsQuery(lista);
			builder.add(termsQuery, BooleanClause.Occur.FILTER);
		}


		/* Monta a query da pesquisa */
		Query query = builder.build();

		/* Faz a pesquisa no índice */
		TopDocs tops = indexSearcher.search(query, maxResults);
		// With no hits, reading index 0 throws ArrayIndexOutOfBoundsException, a subclass of the
		// caught type, and the empty list is returned.
		float firstScore;
		try{
			firstScore = tops.scoreDocs[0].score;
		} catch (IndexOutOfBoundsException e) {
			return infos;
		}
		
		// Hits arrive in descending score order, so the first one below the cutoff ends the loop.
		// Example: with firstScore 10, a hit at 7.2 gives 0.72 and is kept, while a hit at 6.9
		// gives 0.69 and stops the loop, dropping it and every later hit.
		for (ScoreDoc sd : tops.scoreDocs) {

			float score = sd.score;
			
			/* O critério para retornar ou não a informação é que a 
			 * pontuação seja 70% ou mais da maior
			 * */
			
			if (score / firstScore < 0.70) break;
			// Loads the stored fields of the hit so Information can be built from them.
			Document document = indexSearcher.doc(sd.doc);
			Information info = new Information(document, score);
			infos.add(info);
		}

		// Called only after the cutoff, so the kept scores end up between 70 and 100.
		rescaleScore(infos);
		return infos;

	}

	/**
	 * Overrides the base three-argument search by adding an empty resourceid filter.
	 */
	@Override
	public ArrayList<Information> queryDocuments(String input, String[] fields,
			int maxResults) throws IOException {
		return queryDocuments(input, fields, maxResults, new ArrayList<String>());
	}

	/**
	 * These overloads substitute SEARCHABLE_FIELDS and/or MAX_RESULTS (20) for the missing
	 * arguments and all end in the four-argument search.
	 */
	public ArrayList<Information> queryDocuments(String input, int maxResults)
			throws IOException {
		return queryDocuments(input, SEARCHABLE_FIELDS, maxResults);
	}
	
	public ArrayList<Information> queryDocuments(String input, int maxResults, List<String> filtroResourceid)
			throws IOException {
		return queryDocuments(input, SEARCHABLE_FIELDS, maxResults, filtroResourceid);
	}

	public ArrayList<Information> queryDocuments(String input, String[] fields)
			throws IOException {
		return queryDocuments(input, fields, MAX_RESULTS);
	}

	public ArrayList<Information> queryDocuments(String input)
			throws IOException {
		return queryDocuments(input, SEARCHABLE_FIELDS, MAX_RESULTS);
	}
	
	public ArrayList<Information> queryDocuments(String input, List<String> filtroResourceid)
			throws IOException {
		return queryDocuments(input, SEARCHABLE_FIELDS, MAX_RESULTS, filtroResourceid);
	}

	/**
	 * Redimensiona as pontuações das informações, de forma que a primeira seja
	 * 100, e as demais sejam remarcadas em relação a primeira
	 * 
	 * @param infos
	 */
	private void rescaleScore(List<Information> infos) {
		// Returns early so get(0) is never called on an empty list.
		if (infos.size() == 0)
			return;
		// The first entry has the highest score because the list keeps hit order. Example: scores
		// 8 and 6 become 100 and 75.
		double max = infos.get(0).getScore();
		for (Information info : infos) {
			info.setScore(info.getScore() / max * 100);
		}
	}

	/**
	 * Retorna as informações encontradas seguidas dos documentos que não
	 * correspondem à pesquisa, com pontuação reduzida em 1.
	 * 
	 * @deprecated
	 * 
	 * @param input
	 * @param maxResults
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public ArrayList<Information> queryDashboards(String input, int maxResults)
			throws ParseException, IOException {

		// Starts from the normal results, which are already cut off and rescaled to 100, then
		// appends documents that do not match the input.
		ArrayList<Information> infos = queryDocuments(input, SEARCHABLE_FIELDS,
				maxResults);

		BooleanQuery.Builder builder = new BooleanQuery.Builder();

		MatchAllDocsQuery allMatchQuery = new MatchAllDocsQuery();
		MultiFieldQueryParser mult = new MultiFieldQueryParser(
				SEARCHABLE_FIELDS, brazilianAnalyzer);
		// Unlike queryDocuments, a ParseException here propagates to the caller.
		Query multQuery = mult.parse(input);

		// MatchAll as MUST combined with the parsed text as MUST_NOT selects every document the
		// text does not match.
		builder.add(allMatchQuery, BooleanClause.Occur.MUST);
		builder.add(multQuery, BooleanClause.Occur.MUST_NOT);

		Query finalQuery = builder.build();

		TopDocs tops = indexSearcher.search(finalQuery, maxResults);

		for (ScoreDoc sd : tops.scoreDocs) {
			Document document = indexSearcher.doc(sd.doc);
			// Each non-matching document keeps its raw score minus 1, without the rescaling
			// applied to the matches before it.
			Information info = new Information(document, sd.score - 1);
			infos.add(info);
		}

		return infos;

	}

	/**
	 * Every BiaInfo scores with BiaSimilarity; the shorter constructors default to "infoLucene"
	 * and 20 results.
	 */
	public BiaInfo(String defaultDir, int defaultMaxResults) throws IOException {
		super(defaultDir, defaultMaxResults);
		super.setSimilarity(new BiaSimilarity());
	}

	public BiaInfo(int defaultMaxResults) throws IOException {
		this(INDEX_DIR, defaultMaxResults);
	}

	public BiaInfo() throws IOException {
		this(INDEX_DIR, MAX_RESULTS);
	}

}
