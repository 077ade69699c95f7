package network.intercept

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

object RequestInterceptor : Interceptor {

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    // Throws ClassCastException unless the chain is OkHttp's own RealInterceptorChain.
    val realChain = chain as RealInterceptorChain
    // open an exchange for this call and continue the chain with it attached
    val exchange = realChain.call.initExchange(realChain)
    // The request is unchanged. Only the exchange attached to the chain differs.
    return realChain.copy(exchange = exchange).proceed(realChain.request())
  }
}
