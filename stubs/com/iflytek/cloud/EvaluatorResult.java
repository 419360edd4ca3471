/*
 * Stand-in for iFlytek MSC's EvaluatorResult (com.iflytek.cloud), which no registry serves: the
 * evaluator's scores of what was read, as its text.
 */
package com.iflytek.cloud;

public class EvaluatorResult {

	private final String resultString;

	public EvaluatorResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
