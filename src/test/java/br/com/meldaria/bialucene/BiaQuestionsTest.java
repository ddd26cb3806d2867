/*
 * Checks search over saved questions. Each test gets a BiaQuestions on a fresh temporary folder,
 * indexed with three questions. Results come back as one Information per information of a matched
 * question, carrying that question's text, codgbc, qtduso and resourceid. Filtering by resource id
 * and by codusu is checked through the overloads of queryDocuments and queryExecution.
 */
package br.com.meldaria.bialucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.bialucene.model.Information;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BiaQuestionsTest {

	/**
	 * Questions 1 and 3 share codusu 3, and questions 1 and 2 share br.vendas, so each filter
	 * combination selects a different subset.
	 */
	private static final String QUESTIONS = "{'questions': ["
			+ "{'codgbc': 1, 'codusu': 3, 'question': 'qual o faturamento do mês', 'resourceid': 'br.vendas', 'qtduso': 12, 'informations': ["
			+ "  {'nudsb': 1, 'nugdg': 10, 'codgbi': 100, 'name': 'Faturamento por mês'},"
			+ "  {'nudsb': 1, 'nugdg': 11, 'codgbi': 110, 'name': 'Meta do mês'}]},"
			+ "{'codgbc': 2, 'codusu': 4, 'question': 'faturamento do mês por filial', 'resourceid': 'br.vendas', 'qtduso': 5, 'informations': ["
			+ "  {'nudsb': 1, 'nugdg': 12, 'codgbi': 120, 'name': 'Faturamento por filial'}]},"
			+ "{'codgbc': 3, 'codusu': 3, 'question': 'faturamento do mês de produtos', 'resourceid': 'br.estoque', 'qtduso': 1, 'informations': ["
			+ "  {'nudsb': 2, 'nugdg': 20, 'codgbi': 200, 'name': 'Faturamento de produtos'}]}]}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BiaQuestions biaQuestions;

	@Before
	public void createIndex() throws IOException {
		biaQuestions = new BiaQuestions(folder.getRoot().getPath(), 1);
		biaQuestions.createIndex(JsonParser.parseString(QUESTIONS));
	}

	private static Set<Integer> codgbcs(List<Information> infos) {
		// A TreeSet drops duplicates and order, since question 1 yields two results with the same
		// codgbc.
		Set<Integer> codgbcs = new TreeSet<Integer>();
		for (Information info : infos)
			codgbcs.add(info.getCodgbc());
		return codgbcs;
	}

	@Test
	public void queryDocumentsAnswersEachInformationOfTheQuestion() throws IOException {
		// Even with 1 passed as the second argument, two results are expected, because the one
		// matched question holds two informations.
		List<Information> infos = biaQuestions.queryDocuments("qual o faturamento do mês", 1, new ArrayList<String>());
		assertEquals(2, infos.size());
		assertEquals("Faturamento por mês", infos.get(0).getName());
		assertEquals(110, infos.get(1).getCodgbi());
		assertEquals(11, infos.get(1).getNugdg());
		for (Information info : infos) {
			assertEquals("qual o faturamento do mês", info.getQuestion());
			assertEquals(1, info.getCodgbc());
			assertEquals(12, info.getQtduso());
			assertEquals("br.vendas", info.getResourceid());
		}
	}

	@Test
	public void resourceIdAndUserFiltersLeaveOthersOut() throws IOException {
		List<String> vendas = Arrays.asList("br.vendas");
		// An empty resource list and -1 as codusu are expected to filter nothing, so all three
		// questions match.
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3)), codgbcs(biaQuestions.queryDocuments("faturamento do mês", 10, new ArrayList<String>(), -1)));
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2)), codgbcs(biaQuestions.queryDocuments("faturamento do mês", 10, vendas)));
		// Both filters together keep only question 1, the single br.vendas question of codusu 3.
		assertEquals(new TreeSet<Integer>(Arrays.asList(1)), codgbcs(biaQuestions.queryDocuments("faturamento do mês", 10, vendas, 3)));
		// queryExecution with codusu 3 and no resource filter is expected to keep questions 1 and
		// 3.
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3)), codgbcs(biaQuestions.queryExecution("faturamento do mês", 10, new ArrayList<String>(), 3)));
	}

	@Test
	public void queryExecutionAnswersBestQuestion() throws IOException {
		// Expects only the information of question 2, and getTopQuestion then gives that
		// question's text.
		List<Information> infos = biaQuestions.queryExecution("faturamento por filial?", 10);
		assertEquals(120, infos.get(0).getCodgbi());
		assertEquals(1, infos.size());
		assertEquals("faturamento do mês por filial", biaQuestions.getTopQuestion());
	}

	@Test
	public void queryExecutionOfEmptyTextIsEmpty() throws IOException {
		assertTrue(biaQuestions.queryExecution("", 10).isEmpty());
		// On a fresh instance, an empty query leaves no top question.
		assertNull(biaQuestions.getTopQuestion());
	}

	@Test
	public void jsonWithoutQuestionsIndexesNothing() throws IOException {
		// Reindexing with an object without questions is expected to replace the three questions
		// with nothing.
		biaQuestions.createIndex(new JsonObject());
		assertTrue(biaQuestions.queryExecution("faturamento do mês", 10).isEmpty());
	}

}
