/*
 * Interface with one method, handleEvent, through which implementers receive a byte response.
 */
package unnamed;

public interface Callback {

  void handleEvent(byte response);

}
