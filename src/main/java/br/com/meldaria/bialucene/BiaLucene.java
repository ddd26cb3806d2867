package br.com.meldaria.bialucene;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Base dos índices: guarda o diretório, o analisador brasileiro e o
 * buscador sobre o índice atual.
 */
public abstract class BiaLucene {

	protected BrazilianAnalyzer brazilianAnalyzer = new BrazilianAnalyzer();
	protected IndexSearcher indexSearcher;

	/* Palavras em minúsculas, sem stop words e sem radicalização */
	private final Analyzer stopWordsAnalyzer = new StandardAnalyzer(
			BrazilianAnalyzer.getDefaultStopSet());
	private final Directory indexDir;
	private final int defaultMaxResults;
	private Similarity similarity;

	protected abstract List<Document> createDocuments(JsonElement input);

	public abstract List<?> queryDocuments(String input, String[] fields,
			int maxResults) throws IOException;

	/**
	 * Recria o índice com os documentos lidos do json e reabre o buscador
	 * 
	 * @param input
	 * @throws IOException
	 */
	public void createIndex(JsonElement input) throws IOException {
		List<Document> docs = createDocuments(input);
		IndexWriterConfig config = new IndexWriterConfig(brazilianAnalyzer);
		config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		if (similarity != null)
			config.setSimilarity(similarity);
		try (IndexWriter writer = new IndexWriter(indexDir, config)) {
			writer.addDocuments(docs);
		}
		if (indexSearcher != null)
			indexSearcher.getIndexReader().close();
		openSearcher();
	}

	private void openSearcher() throws IOException {
		indexSearcher = new IndexSearcher(DirectoryReader.open(indexDir));
		if (similarity != null)
			indexSearcher.setSimilarity(similarity);
	}

	public void setSimilarity(Similarity similarity) {
		this.similarity = similarity;
		if (indexSearcher != null)
			indexSearcher.setSimilarity(similarity);
	}

	public Directory getIndexDir() {
		return indexDir;
	}

	/**
	 * O texto do usuário é escapado, para que cada palavra seja procurada
	 * como palavra e não como sintaxe de consulta
	 */
	protected Query parseQuery(String input, QueryParser parser)
			throws ParseException {
		return parser.parse(QueryParser.escape(input));
	}

	/**
	 * @param input
	 * @return termos do texto, como o brazilianAnalyzer os indexa
	 */
	protected List<String> tokenizeString(String input) {
		return analyze(brazilianAnalyzer, input);
	}

	/**
	 * @param input
	 * @return palavras do texto em minúsculas, sem stop words nem pontuação
	 */
	protected String removeStopWords(String input) {
		return String.join(" ", analyze(stopWordsAnalyzer, input));
	}

	private List<String> analyze(Analyzer analyzer, String input) {
		List<String> terms = new ArrayList<String>();
		try (TokenStream stream = analyzer.tokenStream("", input)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken())
				terms.add(term.toString());
			stream.end();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return terms;
	}

	private BiaLucene(Directory indexDir, int defaultMaxResults) {
		this.indexDir = indexDir;
		this.defaultMaxResults = defaultMaxResults;
	}

	/**
	 * Índice em disco; um índice já existente na pasta é aberto para busca
	 */
	public BiaLucene(String dir, int defaultMaxResults) throws IOException {
		this(FSDirectory.open(Paths.get(dir)), defaultMaxResults);
		if (DirectoryReader.indexExists(indexDir))
			openSearcher();
	}

	/**
	 * Índice em memória
	 */
	public BiaLucene(int defaultMaxResults) {
		this(new RAMDirectory(), defaultMaxResults);
	}

}
