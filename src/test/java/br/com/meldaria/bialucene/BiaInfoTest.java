/*
 * Checks the dashboard search end to end. Before each test, a BiaInfo is built on a fresh
 * temporary folder and fed a two-dashboard JSON. Each test then queries by text and checks the
 * names, scores and ids of the Information results. The folder path is kept so that one test can
 * open a second instance over the index already written.
 */
package br.com.meldaria.bialucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.bialucene.model.Information;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BiaInfoTest {

	/**
	 * Two dashboards, each with one gadget holding two informations, four informations in all.
	 * Only the first dashboard has a group, and several names share faturamento, so ranking and
	 * filters can be told apart.
	 */
	private static final String DASHBOARDS = "{'dashboards': ["
			+ "{'nudsb': 1, 'title': 'Vendas', 'resourceid': 'br.vendas', 'description': 'Vendas da empresa', 'group': 'Comercial', 'gadgets': ["
			+ "  {'nugdg': 10, 'title': 'Faturamento', 'description': 'Faturamento mensal', 'category': 'Financeiro', 'informations': ["
			+ "    {'codgbi': 100, 'name': 'Faturamento por mês'}, {'codgbi': 101, 'name': 'Faturamento por cliente'}]}]},"
			+ "{'nudsb': 2, 'title': 'Estoque', 'resourceid': 'br.estoque', 'description': 'Posição do estoque', 'gadgets': ["
			+ "  {'nugdg': 20, 'title': 'Produtos', 'description': 'Saldo de produtos', 'category': 'Logística', 'informations': ["
			+ "    {'codgbi': 200, 'name': 'Produtos com estoque baixo'}, {'codgbi': 201, 'name': 'Faturamento de produtos'}]}]}]}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String dir;
	private BiaInfo biaInfo;

	@Before
	public void createIndex() throws IOException {
		dir = folder.getRoot().getPath();
		biaInfo = new BiaInfo(dir, 20);
		biaInfo.createIndex(JsonParser.parseString(DASHBOARDS));
	}

	private static List<String> names(List<Information> infos) {
		List<String> names = new ArrayList<String>();
		for (Information info : infos)
			names.add(info.getName());
		return names;
	}

	@Test
	public void searchAnswersBestInformationFirst() throws IOException {
		Information first = biaInfo.queryDocuments("faturamento por mês").get(0);
		assertEquals("Faturamento por mês", first.getName());
		// The top hit is expected to carry a score of exactly 100, with zero tolerance.
		assertEquals(100, first.getScore(), 0);
		assertEquals(1, first.getNudsb());
		assertEquals(10, first.getNugdg());
		assertEquals(100, first.getCodgbi());
		assertEquals("br.vendas", first.getResourceid());
	}

	@Test
	public void groupTextFindsItsDashboard() throws IOException {
		// Comercial appears only as the group of dashboard 1, so both of its informations are
		// expected, in this order, while a word found nowhere gives an empty list.
		assertEquals(Arrays.asList("Faturamento por mês", "Faturamento por cliente"), names(biaInfo.queryDocuments("comercial")));
		assertTrue(biaInfo.queryDocuments("infoLucene").isEmpty());
	}

	@Test
	public void resourceIdFilterKeepsOnlyThoseDashboards() throws IOException {
		assertTrue(names(biaInfo.queryDocuments("faturamento")).contains("Faturamento por mês"));
		// Of the names holding faturamento, only the one under br.estoque may survive this
		// resource id filter.
		List<Information> infos = biaInfo.queryDocuments("faturamento", Arrays.asList("br.estoque"));
		assertEquals(Arrays.asList("Faturamento de produtos"), names(infos));
	}

	@Test
	public void secondInstanceOnSameFolderSearchesWithoutIndexing() throws IOException {
		// There is no createIndex call here: the new instance is expected to search the index that
		// the setup wrote to the same folder.
		BiaInfo other = new BiaInfo(dir, 20);
		assertEquals("Produtos com estoque baixo", other.queryDocuments("estoque baixo").get(0).getName());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void queryDashboardsAppendsNonMatchesWithLoweredScore() throws Exception {
		// Expects the single match first, then the two informations of br.vendas, which hold
		// neither word, each with score 0.
		List<Information> infos = biaInfo.queryDashboards("estoque baixo", 20);
		assertEquals(3, infos.size());
		assertEquals("Produtos com estoque baixo", infos.get(0).getName());
		for (Information info : infos.subList(1, 3)) {
			assertEquals("br.vendas", info.getResourceid());
			assertEquals(0, info.getScore(), 0);
		}
	}

	@Test
	public void emptyTextAndQuerySyntax() throws IOException {
		assertTrue(biaInfo.queryDocuments("").isEmpty());
		// The colon and question mark are query-parser syntax, yet the search is expected to give
		// the same top hit as for the plain words.
		assertEquals("Faturamento por mês", biaInfo.queryDocuments("faturamento: por mês?").get(0).getName());
	}

	@Test
	public void hitsUnderSeventyPercentOfBestAreLeftOut() throws IOException {
		// Other names sharing faturamento or por are expected to be left out, not just ranked
		// lower.
		assertEquals(Arrays.asList("Faturamento por mês"), names(biaInfo.queryDocuments("faturamento por mês")));
	}

	@Test
	public void jsonWithoutDashboardsIndexesNothing() throws IOException {
		// Reindexing the same instance is expected to replace the earlier documents, so a JSON
		// object without dashboards leaves nothing to find.
		biaInfo.createIndex(new JsonObject());
		assertTrue(biaInfo.queryDocuments("faturamento").isEmpty());
	}

}
