package com.mellano.voicerec;

/**
 * The answer TrueKnowledgeClient.ask gives for a question: a KnowledgeAnswer under the name the
 * conversation mode uses.
 */
public class TrueKnowledgeAnswer extends KnowledgeAnswer {
}
