package br.com.meldaria.bialucene.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import org.junit.Test;

public class InformationTest {

	@Test
	public void fromJsonReadsNameAndCodgbi() {
		Information info = Information.fromJson(JsonParser.parseString(
				"{'name': 'Faturamento por mês', 'codgbi': 100}").getAsJsonObject());
		assertEquals("Faturamento por mês", info.getName());
		assertEquals(100, info.getCodgbi());
	}

}
