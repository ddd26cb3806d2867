/*
 * Holds one information record: a name, a resource id, several integer codes, a usage count, a
 * search score and an optional question. It is filled through the seven-argument constructor, from
 * a Lucene Document's stored fields, or from JSON that carries only name and codgbi; fields left
 * unset keep Java defaults.
 */
package br.com.meldaria.bialucene.model;

import com.google.gson.JsonObject;

import org.apache.lucene.document.Document;

public class Information {
	
	private String question;
	private double score;
	private String name;
	private String resourceid;
	private int nudsb;
	private int nugdg;
	private int codgbi;
	private int codgbc;
	private int qtduso;
	
	public Information() {}
	
	public Information(int nudsb, int nugdg, String name, String resourceid, int codgbi, int codgbc, int qtduso) {
		this.setNudsb(nudsb);
		this.setNugdg(nugdg);
		this.setName(name);
		this.setResourceid(resourceid);
		this.setCodgbi(codgbi);
		this.setCodgbc(codgbc);
		this.setQtduso(qtduso);
	}
	
	/**
	 * Reads parallel multi-valued stored fields by index i; each pass overwrites the same fields,
	 * so with two infoName values the object keeps those at index 1. With no infoName values only
	 * the score is set.
	 */
	public Information(Document document, double score) {
		String[] infoNames = document.getValues("infoName");
		String[] dashResourceids = document.getValues("dashResourceid");
		String[] nudsbs = document.getValues("nudsb");
		String[] nugdgs = document.getValues("nugdg");
		String[] codgbis = document.getValues("codgbi");
		String[] codgbcs = document.getValues("codgbc");
		String[] qtdusos = document.getValues("qtduso");
		
		for (int i = 0; i < infoNames.length; i++) {
			this.setResourceid(dashResourceids[i]);
			this.setNudsb(Integer.parseInt(nudsbs[i]));
			this.setNugdg(Integer.parseInt(nugdgs[i]));
			this.setCodgbi(Integer.parseInt(codgbis[i]));
			// codgbc and qtduso may be absent. If present, each needs as many values as infoName.
			if (codgbcs.length > 0) {
				this.setCodgbc(Integer.parseInt(codgbcs[i]));
			}
			if (qtdusos.length > 0) {
				this.setQtduso(Integer.parseInt(qtdusos[i]));
			}
			this.setName(infoNames[i]);
		}
		
		this.setScore(score);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
	
	public String getResourceid() {
		return resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}

	public int getNudsb() {
		return nudsb;
	}

	public void setNudsb(int nudsb) {
		this.nudsb = nudsb;
	}

	public int getNugdg() {
		return nugdg;
	}

	public void setNugdg(int nugdg) {
		this.nugdg = nugdg;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
	
	public int getCodgbi() {
		return codgbi;
	}

	public void setCodgbi(int codgbi) {
		this.codgbi = codgbi;
	}

	public int getCodgbc() {
		return codgbc;
	}

	public void setCodgbc(int codgbc) {
		this.codgbc = codgbc;
	}

	public int getQtduso() {
		return qtduso;
	}

	public void setQtduso(int qtduso) {
		this.qtduso = qtduso;
	}

	@Override
	public String toString() {
		// Prints only the name and score, e.g. "INFO: X\t Score: 1.5".
		return "INFO: " + name + "\t" + " Score: " + score;
	}

	/**
	 * Only name and codgbi are read; resourceid stays null and the other integers stay 0.
	 */
	public static Information fromJson(JsonObject json) {
		Information information = new Information();
		information.setName(json.get("name").getAsString());
		information.setCodgbi(json.get("codgbi").getAsInt());
		
		return information;
	}

}
