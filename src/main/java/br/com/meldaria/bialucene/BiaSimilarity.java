package br.com.meldaria.bialucene;

import org.apache.lucene.search.similarities.BM25Similarity;

public class BiaSimilarity extends BM25Similarity {
	
	/*
	 * Reduz a pontuação quando nem todos os termos da query
	 * estão no documento
	 */
	
	@Override
	public float coord(int overlap, int maxOverlap) {
		// Example: 2 of 4 query terms matched gives 0.5^1.25, about 0.42, instead of 0.5.
		return (float) Math.pow((double)overlap / maxOverlap, 1.25);
	}
	
	public BiaSimilarity() {
		super(5.2f, 0.75f);
	}
}
