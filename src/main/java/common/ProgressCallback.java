/*
 * Reports a job's progress percentages, then its single final result.
 */
package common;

/**
 * Progress of a long running job such as a download: percentages while it runs, then its result.
 */
public interface ProgressCallback {
	void onProgress(Integer progress);

	void onComplete(Object result);
}
