import br.com.meldaria.bialucene.BiaInfo;
import br.com.meldaria.bialucene.model.Information;

import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;

/**
 * Exemplo: indexa um json de dashboards e imprime as informações que
 * correspondem ao texto. Uso: BiaExample.java dashboards.json "texto"
 */
public class BiaExample {

	public static void main(String[] args) throws Exception {
		BiaInfo biaInfo = new BiaInfo();
		try (Reader reader = new FileReader(args[0])) {
			biaInfo.createIndex(JsonParser.parseReader(reader));
		}
		for (Information info : biaInfo.queryDocuments(args[1])) {
			System.out.println(info.getName() + "\tscore " + info.getScore()
					+ "\tnudsb " + info.getNudsb() + "\tnugdg " + info.getNugdg()
					+ "\tcodgbi " + info.getCodgbi() + "\tresourceid "
					+ info.getResourceid());
		}
	}

}
