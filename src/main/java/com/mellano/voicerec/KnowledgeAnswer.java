/*
 * Holds one parsed reply to a question: two flags, text fields, lists of structured-result maps
 * and a link.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

public class KnowledgeAnswer {

	boolean understood;
	boolean answered;
	String status = "";
	String textResult = "";
	String structuredResult = "";
	ArrayList results = new ArrayList();
	ArrayList questionEntities = new ArrayList();
	String questionUrl = "";
}
