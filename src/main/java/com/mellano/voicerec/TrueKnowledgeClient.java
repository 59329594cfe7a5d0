/*
 * Sends a question to a remote question-answering web service and turns its XML reply into a
 * KnowledgeAnswer. query rewrites arithmetic symbols into words, drops a trailing helper verb,
 * URL-encodes the text and issues one blocking HTTP GET to the address from getServer. The whole
 * response body is then handed to parseAnswer. parseAnswer runs a SAX handler whose boolean flags
 * track the open elements, appending text to the answer's fields and collecting result and entity
 * maps into its lists. Every exception in either step is caught, so callers always get an answer
 * object, possibly only partly filled.
 */
package com.mellano.voicerec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TrueKnowledgeClient {
	
	/**
	 * Source of the settings database that getServer reads; when it or its database is null the
	 * default host is used.
	 */
	ActivityMain activity;
	
	public TrueKnowledgeClient( ActivityMain inActivity ) {
		activity = inActivity;
	}

	/** The question service's address: the setting TrueKnowledgeApiUrl, else True Knowledge's. */
	String getServer() {
		String server = activity == null || activity.db == null ? null : activity.db.getSetting("TrueKnowledgeApiUrl");
		// An empty setting is treated like a missing one, so the fixed default host is used.
		return server == null || server.equals("") ? "https://api.trueknowledge.com" : server;
	}

	/**
	 * The cast always succeeds because query constructs a TrueKnowledgeAnswer as its result.
	 */
	public TrueKnowledgeAnswer ask( String inQuestion ) {
		return (TrueKnowledgeAnswer) query( inQuestion );
	}

	public KnowledgeAnswer query( String inQuestion ) {
		// Symbols become words on every occurrence before encoding: "12*3-4" becomes "12 times 3
		// minus 4".
		String question = inQuestion.replace("+", " plus ");
		question = question.replace("*", " times ");
		question = question.replace("/", " divided by ");
		question = question.replace("-", " minus ");
		// One pass collapses the doubled spaces left around spaced operators: "3 + 4" turns into
		// "3  plus  4" and then "3 plus 4".
		question = question.replace("  ", " ");
		// A question ending in a dangling verb loses its last word, so "what time is" becomes
		// "what time"; the test needs the leading space, so a question that is just "is" stays as
		// it is.
		if( question.endsWith(" is") || question.endsWith(" are") || question.endsWith(" has") || question.endsWith(" does")) {
			question = question.substring(0, question.lastIndexOf( " "));
		}
		// Created before the request so that a failed call still returns an answer object instead
		// of null.
		KnowledgeAnswer result = new TrueKnowledgeAnswer();

		try {
			// Encoding happens after rewriting, so the added words and spaces are escaped too and
			// characters such as & in the question cannot split the query string.
			question = URLEncoder.encode( question, "UTF-8");
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI(getServer() + "/direct_answer?" +
					"api_account_id=YOUR_ACCOUNT_ID&api_password=YOUR_API_PASSWORD&" +
					"question=" + question));
			HttpResponse response;
			
			response = httpclient.execute(httpget);

			// The whole body is read into memory line by line, with the platform line separator
			// added back, before any parsing starts; the reader uses the platform default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			// parseAnswer fills result in place, so its return value is not needed here.
			parseAnswer( sb.toString(), result );

		} catch (ClientProtocolException e) {
		} catch (Exception e) {
		}
		// Reached both on success and after any caught failure, such as a malformed URI, a network
		// error or bad XML.
		return result;
	}

	
	/**
	 * Fills inKA from the XML text and returns that same object; if parsing fails, the fields set
	 * before the failure are kept.
	 */
	protected KnowledgeAnswer parseAnswer(String inAnswerXML, final KnowledgeAnswer inKA) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handler matches elements by localName
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are never fetched
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// Each in* flag is set on its start tag only when its parent flag is set, and is
			// cleared on its end tag; characters writes text only under the right nesting.
			DefaultHandler dh = new DefaultHandler() {
				boolean inResponse = false;
				boolean inStatus = false;
				boolean inTextResult = false;
				boolean inStructuredResult = false;
				boolean inResult = false;
				boolean inObject = false;
				boolean inId = false;
				boolean inQuestionEntities = false;
				boolean inMetadata = false;
				boolean inTkQuestionUrl = false;
				
				// Key parts taken from the open metadata element; they are reset to empty and null
				// when it ends.
				String metadataParameter = "";
				String metadataResultIndex = null;
				
				// resultMap collects the current result's metadata and entitiesMap the current
				// question_entities block; each is replaced by a new Hashtable when its element
				// starts.
				Hashtable resultMap = null;
				Hashtable entitiesMap = null;
				
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					super.characters(ch, start, length);
					String content = new String(ch, start, length);
					// When several flags are true, the else-if order decides where the text goes:
					// status first, then text_result, structured_result and finally
					// tk_question_url.
					if( inResponse ) {
						if( inStatus ) {
							inKA.status += content;
						} else if( inTextResult ) {
							inKA.textResult += content;
						} else if( inStructuredResult ) {
							// Only text inside an object of a result is recorded, and id text is
							// appended to structuredResult, so the ids of several objects run
							// together in one string.
							if( inResult && inObject) {
								if( inId ) {
									inKA.structuredResult += content;
								}
								if( inMetadata ) {
									// The key is the parameter alone, or parameter:index when
									// result_index is present; metadata with parameter="name" and
									// result_index="2" holding Paris is stored as name:2 -> Paris.
									if( metadataResultIndex == null ) {
										// Map values are appended, so a chunked value keeps
										// every chunk.
										Object previous = resultMap.get(metadataParameter);
										resultMap.put(metadataParameter, previous == null ? content : previous + content);
									} else {
										Object previous = resultMap.get(metadataParameter+":"+metadataResultIndex);
										resultMap.put( metadataParameter+":"+metadataResultIndex, previous == null ? content : previous + content);
									}
								}
							}
							if( inQuestionEntities && inObject ) {
								if( inId ) {
									entitiesMap.put("id", content );
								}
								if( inMetadata ) {
									// Appended like the result metadata above.
									String key = metadataResultIndex == null ? metadataParameter : metadataParameter + ":" + metadataResultIndex;
									Object previous = entitiesMap.get(key);
									entitiesMap.put(key, previous == null ? content : previous + content);
								}
							}
						} else if( inTkQuestionUrl ) {
							inKA.questionUrl += content;
						}
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					super.endElement(uri, localName, qName);

					if( localName.equals("response")) {
						inResponse = false;
					} else if( localName.equals("status")) {
						inStatus = false;
					} else if( localName.equals("text_result"))  {
						inTextResult = false;
					} else if( localName.equals("structured_result")) {
						inStructuredResult = false;
					} else if( localName.equals("result")) {
						// A result's map joins the answer's list only when its element closes, so
						// a reply that breaks off inside a result drops that result.
						inResult = false;
						
						inKA.results.add( resultMap);
					} else if( localName.equals("question_entities")) {
						inQuestionEntities = false;
						
						// Entities likewise join the list at their end tag, one map per
						// question_entities block.
						inKA.questionEntities.add(entitiesMap);
					} else if( localName.equals("object")) {
						inObject = false;
					} else if( localName.equals("id")) {
						inId = false;
					} else if( localName.equals("tk_question_url")) {
						inTkQuestionUrl = false;
					} else if( localName.equals("metadata")) {
						inMetadata = false;
						metadataParameter = "";
						metadataResultIndex = null;
					}
				}

				@Override
				public void startDocument() throws SAXException {
					super.startDocument();
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					super.startElement(uri, localName, qName, attributes);
					
					// A response start sets fresh maps and reads the understood and answered
					// attributes; if either is absent, getValue returns null and the
					// NullPointerException ends the parse inside parseAnswer's catch.
					if( localName.equals("response")) {
						resultMap = new Hashtable();
						entitiesMap = new Hashtable();
						inKA.understood = attributes.getValue("understood").equals("true");
						inKA.answered = attributes.getValue("answered").equals("true");
						inResponse = true;
					} else if( localName.equals("status")) {
						if( inResponse) {
							inStatus = true;
						}
					} else if( localName.equals("text_result") ) {
						if( inResponse ) {
							inTextResult = true;
						}
					} else if( localName.equals("structured_result")) {
						if( inResponse ) {
							inStructuredResult = true;
						}
					} else if( localName.equals("result")) {
						// result and question_entities count only inside structured_result;
						// anywhere else their start tags set no flag and start no new map.
						if( inStructuredResult) {
							inResult = true;
							resultMap = new Hashtable();
						}
					} else if( localName.equals("question_entities")) {
						if( inStructuredResult) {
							inQuestionEntities = true;
							entitiesMap = new Hashtable();
						}
					} else if( localName.equals("object")) {
						// object opens under either a result or a question_entities block, and id
						// then opens only inside an object.
						if( inResult ) {
							inObject = true;
						}
						if( inQuestionEntities ) {
							inObject = true;
						}
					} else if( localName.equals("id")) {
						if( inObject ) {
							inId = true;
						}
					} else if( localName.equals("tk_question_url")) {
						if( inResponse ) {
							inTkQuestionUrl = true;
						}
					} else if( localName.equals("metadata")) {
						// metadata counts only under a result or question_entities; its parameter
						// and result_index attributes become the key parts used in characters.
						if( inResult ) {
							metadataParameter = attributes.getValue("parameter");
							metadataResultIndex = attributes.getValue("result_index");
							inMetadata = true;
						}
						if( inQuestionEntities ) {
							metadataParameter = attributes.getValue("parameter");
							metadataResultIndex = attributes.getValue("result_index");
							inMetadata = true;
						}
					}
				}
			};
			xr.setContentHandler(dh);
			// getBytes and InputStreamReader both use the platform default charset, so the text
			// reaches the parser as it was for every character that charset can encode.
			InputStream stream = new ByteArrayInputStream(inAnswerXML.getBytes());
			Reader reader = new InputStreamReader(stream);
			xr.parse(new InputSource(reader));
			
		} catch (Exception e1) {
		}
		return inKA;
	}
	
}
