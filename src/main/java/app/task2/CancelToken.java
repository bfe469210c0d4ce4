/*
 * Token that lets one side request cancellation and another check it.
 */
package app.task2;

public interface CancelToken {

	boolean isCancelled();

	void cancel();

}
