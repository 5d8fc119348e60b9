/**
 * An event handler for arbitrary events.
 */
public interface Handler {

  /**
   * General handler event, reporting an arbitrary message.
   */
  void handle(Object o);
}
