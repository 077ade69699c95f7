/*
 * Adapts a GoogleApi to the connectionless stub: g hands its task to the wrapped client's f and
 * returns what f returns, getLooper reports the client's looper, and p does nothing, while the
 * stub's own overrides still throw.
 */
package gms.lifecycle;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.Z_2;

public final class ConnectionlessClientAdapter extends ConnectionlessClientStub {

  /**
   * The GoogleApi that every forwarded call goes to.
   */
  private final GoogleApi client;

  public ConnectionlessClientAdapter(final GoogleApi client) {
    super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
    this.client = client;
  }

  @Override
  public final void p(Z_2 bp) {
    // no op
  }

  @Override
  public final <A extends com.google.android.gms.common.api.a_2.b_2, T extends com.google.android.gms.common.api.internal.b_2<? extends Result, A>> T g(final T bp) {
    return client.f(bp);
  }

  @Override
  public final Looper getLooper() {
    return client.getLooper();
  }

}
