/*
 * Checks that Information is filled correctly both from a JSON object and from a Lucene document
 * of stored string fields.
 */
package br.com.meldaria.bialucene.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.junit.Test;

public class InformationTest {

	@Test
	public void fromJsonReadsNameAndCodgbi() {
		Information info = Information.fromJson(JsonParser.parseString(
				"{'name': 'Faturamento por mês', 'codgbi': 100}").getAsJsonObject());
		assertEquals("Faturamento por mês", info.getName());
		assertEquals(100, info.getCodgbi());
	}

	@Test
	public void documentGivesCodgbcAndQtdusoTheirOwnValues() {
		Document document = new Document();
		String[][] values = { { "infoName", "Faturamento por mês" }, { "dashResourceid", "br.vendas" },
				{ "nudsb", "1" }, { "nugdg", "10" }, { "codgbi", "100" }, { "codgbc", "7" }, { "qtduso", "12" } };
		for (String[] value : values)
			document.add(new StoredField(value[0], value[1]));
		Information info = new Information(document, 1);
		assertEquals(7, info.getCodgbc());
		assertEquals(12, info.getQtduso());
	}

}
