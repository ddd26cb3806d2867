/*
 * Checks a BiaTemporaryIndex built from a JSON array of option strings, whose queries answer the
 * zero-based positions of the matching options in that array.
 */
package br.com.meldaria.bialucene;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BiaTemporaryIndexTest {

	/**
	 * A new index is made per call, so no query sees options indexed by another.
	 */
	private static List<Integer> query(String options, String input) throws IOException {
		BiaTemporaryIndex index = new BiaTemporaryIndex();
		index.createIndex(JsonParser.parseString(options));
		return index.queryDocuments(input);
	}

	@Test
	public void answersPositionsOfMatchingOptions() throws IOException {
		// Positions 1 and 2 are expected: the trailing question mark does not keep 'Faturamento?'
		// from matching.
		assertEquals(Arrays.asList(1, 2), query("['Estoque', 'Faturamento', 'Faturamento?', 'Clientes']", "faturamento?"));
	}

	@Test
	public void emptyTextIsEmpty() throws IOException {
		assertEquals(Arrays.asList(), query("['Estoque', 'Faturamento']", ""));
	}

	@Test
	public void hitsUnderHalfOfBestAreLeftOut() throws IOException {
		String options = "['Vendas do mês', 'Vendas por cliente', 'Estoque']";
		assertEquals(Arrays.asList(0, 1), query(options, "vendas"));
		assertEquals(Arrays.asList(0), query(options, "vendas do mês"));
	}

	@Test
	public void tieKeepsOptionHoldingMoreWordsOfText() throws IOException {
		// Both orders are tested so that array position cannot decide the tie; the option spelled
		// vendas, as in the text, is expected either way.
		assertEquals(Arrays.asList(1), query("['Venda do mês', 'Vendas do mês', 'Estoque']", "vendas do mês"));
		assertEquals(Arrays.asList(0), query("['Vendas do mês', 'Venda do mês', 'Estoque']", "vendas do mês"));
	}

}
