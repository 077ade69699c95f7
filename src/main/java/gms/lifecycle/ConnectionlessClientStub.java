/*
 * A GoogleApiClient that refuses use. Each method it overrides throws
 * UnsupportedOperationException with a fixed message, and all of these are final, so subclasses
 * such as ConnectionlessClientAdapter inherit the throwing behaviour unchanged.
 */
package gms.lifecycle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ConnectionlessClientStub extends GoogleApiClient {
  /**
   * Used as the exception message by every overridden method.
   */
  private final String message;

  // The passed message is ignored; a fixed message is always used.
  public ConnectionlessClientStub(final String message) {
    this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
  }

  @Override
  public final void d() {
    throw new UnsupportedOperationException(message);
  }

  @Override
  public final void e() {
    throw new UnsupportedOperationException(message);
  }

  @Override
  public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    // Even dump throws, so a diagnostic dump of this client fails instead of printing.
    throw new UnsupportedOperationException(message);
  }

  @Override
  public final boolean k() {
    throw new UnsupportedOperationException(message);
  }

  @Override
  public final void n(GoogleApiClient.c_2 listener) {
    throw new UnsupportedOperationException(message);
  }

  @Override
  public final void o(GoogleApiClient.c_2 listener) {
    throw new UnsupportedOperationException(message);
  }
}
