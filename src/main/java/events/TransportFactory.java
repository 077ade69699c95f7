package events;

/** A transport factory to create transport instances. */
public interface TransportFactory {

  /**
   * Deprecated overload taking a payload type, a name and a byte transformer.
   */
  @Deprecated
  <T> Transport<T> getTransport(
      String name,
      Class<T> payloadType,
      Transformer<T, byte[]> transformer);
}
