/*
 * BM25 with k1 10.25 and b 0.95, so repeated terms saturate later and long fields are penalized
 * more.
 */
package br.com.meldaria.bialucene;

import org.apache.lucene.search.similarities.BM25Similarity;

public class BiaTempSimilarity extends BM25Similarity {
	
	/*
	 * Ignora o fator de coordenação
	 */
	
	@Override
	public float coord(int overlap, int maxOverlap) {
		return 1;
	}
	
	public BiaTempSimilarity() {
		super(10.25f, 0.95f);
	}
}
