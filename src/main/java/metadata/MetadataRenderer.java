/*
 * Renders a metadata track for a media3 player. Each render pass reads one sample from the source
 * and decodes it with a decoder made by the factory for the current stream format. It flattens
 * entries that wrap nested metadata and keeps the result as a single pending item. That item is
 * emitted once the playback position reaches its time, or at once when early output is on. It is
 * posted to the output looper's handler, or delivered directly when no looper was given. Stream
 * changes, position resets and disabling reset the shared decoder, pending item and offset state.
 */
package metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A renderer for metadata.
 */
public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

  /**
   * The only message code; handleMessage throws for any other.
   */
  private static final int MSG_INVOKE_RENDERER = 0;

  private final MetadataOutput output;
  private final Handler outputHandler;
  private final MetadataDecoderFactory decoderFactory;
  /**
   * When true, a pending item is emitted as soon as it is decoded instead of waiting for its
   * presentation time.
   */
  private final boolean outputImmediately;
  private MetadataDecoder decoder;
  private final MetadataInputBuffer inputBuffer;
  /**
   * At most one decoded item waits here; feedInput reads nothing more until maybeOutput clears it.
   */
  private Metadata pendingMetadata;
  /**
   * Stream offset subtracted to turn stream times into local times; C.TIME_UNSET until
   * onStreamChanged sets it, and again after onDisabled.
   */
  private long subsampleOffset;

  private boolean inputStreamEnded;
  private boolean outputStreamEnded;
  /**
   * Subsample offset from the last format read, copied onto each input buffer before it is
   * decoded.
   */
  private long outputFormatOffset;

  public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
    this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
  }

  public MetadataRenderer(MetadataOutput output, Looper outputLooper, MetadataDecoderFactory decoderFactory) {
    this(output, outputLooper, decoderFactory, false);
  }

  public MetadataRenderer(
      MetadataOutput output, Looper outputLooper, MetadataDecoderFactory decoderFactory, boolean outputMetadataEarly) {
    super(C.TRACK_TYPE_METADATA);
    this.output = Assertions.checkNotNull(output);
    // A null looper leaves no handler, and dispatchOutput then calls the output directly on the
    // rendering thread.
    this.outputHandler =
        outputLooper == null ? null : Util.createHandler(outputLooper, /* callback= */ this);
    this.decoderFactory = Assertions.checkNotNull(decoderFactory);
    outputImmediately = outputMetadataEarly;
    inputBuffer = new MetadataInputBuffer();
    subsampleOffset = C.TIME_UNSET;
  }

  @Override
  public int supportsFormat(Format format) {
    if (decoderFactory.supportsFormat(format)) {
      // Formats the factory can decode are handled only with crypto type 0; any other crypto type
      // is reported as unsupported DRM.
      return RendererCapabilities.create(format.cryptoType == 0 ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM);
    } else {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }
  }

  @Override
  public String getName() {
    return "MetadataRenderer";
  }

  @Override
  protected void onStreamChanged(Format[] formats, long offsetUs, long subsampleOffsetUs, MediaSource.MediaPeriodId mediaPeriodId)
    {
    // Only the first format of the new stream selects the decoder.
    decoder = decoderFactory.createDecoder(formats[0]);
    if (pendingMetadata != null) {
      // Re-bases a pending item from the old offset to the new one: with old offset 1000, new
      // offset 400 and time 200, the time becomes 1200 minus 400, that is 800.
      pendingMetadata =
          pendingMetadata.copyWithPresentationTimeUs(
              (pendingMetadata.presentationTimeUs + subsampleOffset) - subsampleOffsetUs);
    }
    subsampleOffset = subsampleOffsetUs;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_INVOKE_RENDERER:
        invokeOutput((Metadata) msg.obj);
        return true;
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean isEnded() {
    return outputStreamEnded;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    boolean renderedSomething = true;
    // Repeats until a pass emits nothing, so several due samples can go out in one call; each pass
    // reads at most one sample.
    while (renderedSomething) {
      feedInput();
      renderedSomething = maybeOutput(positionUs);
    }
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    // Drops the pending item and both end flags; the decoder and subsample offset are kept.
    pendingMetadata = null;
    inputStreamEnded = false;
    outputStreamEnded = false;
  }

  // Unwraps entries that carry nested metadata by decoding them recursively.
  private void collectEntries(Metadata metadata,
      List<Metadata.Entry> decodedEntries) {
    for (int i = 0; i < metadata.length(); i++) {
      Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
      // An entry whose wrapped format the factory supports is decoded with a fresh decoder and its
      // entries collected recursively; any other entry is kept as is.
      if (wrappedMetadataFormat != null && decoderFactory.supportsFormat(wrappedMetadataFormat)) {
        MetadataDecoder decoder = decoderFactory.createDecoder(wrappedMetadataFormat);
        byte[] wrappedMetadataBytes = Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
        // The shared input buffer is refilled with the wrapped bytes and flipped so decoding
        // starts at the first byte; feedInput has already decoded from it by this point.
        inputBuffer.clear();
        inputBuffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
        Util.castNonNull(inputBuffer.data).put(wrappedMetadataBytes);
        inputBuffer.flip();
        Metadata innerMetadata = decoder.decode(inputBuffer);
        if (innerMetadata != null) {
          collectEntries(innerMetadata, decodedEntries);
        }
      } else {
        decodedEntries.add(metadata.get(i));
      }
    }
  }

  private long toLocalTimeUs(long presentationTimeUs) {
    // Both checks throw if a time is unset, so conversion needs onStreamChanged to have run since
    // the last disable.
    Assertions.checkState(presentationTimeUs != C.TIME_UNSET);
    Assertions.checkState(subsampleOffset != C.TIME_UNSET);
    return presentationTimeUs - subsampleOffset;
  }

  private void invokeOutput(Metadata metadata) {
    output.onMetadata(metadata);
  }

  private boolean maybeOutput( long positionUs) {
    boolean didOutput = false;
    // Example: with offset 1000 and position 1500 the local position is 500, so an item at 300 is
    // emitted and one at 700 waits.
    if (pendingMetadata != null && (outputImmediately || pendingMetadata.presentationTimeUs <= toLocalTimeUs(positionUs))) {
      dispatchOutput(pendingMetadata);
      pendingMetadata = null;
      didOutput = true;
    }

    // The output ends only once input has ended and no item is left pending.
    if (inputStreamEnded && pendingMetadata == null) {
      outputStreamEnded = true;
    }

    return didOutput;
  }

  private void feedInput() {
    // Returns without reading while an item is pending, so decoded items never queue beyond one.
    if (inputStreamEnded || pendingMetadata != null) {
      return;
    }
    inputBuffer.clear();
    FormatHolder result = getFormatHolder();
    int result2 = readSource(result, inputBuffer, 0);
    if (result2 == C.RESULT_BUFFER_READ) {
      if (inputBuffer.isEndOfStream()) {
        inputStreamEnded = true;
      } else if( inputBuffer.timeUs >= getLastResetPositionUs() ) {
        inputBuffer.subsampleOffsetUs = outputFormatOffset;
        inputBuffer.flip();
        Metadata metadata = Util.castNonNull(decoder)
            .decode(inputBuffer);
        if (metadata != null) {
          List<Metadata.Entry> decodedEntries = new ArrayList<>(metadata.length());
          collectEntries(metadata, decodedEntries);




          // A sample whose entries all unwrap to nothing leaves no pending item.
          if (!decodedEntries.isEmpty()) {
            pendingMetadata = new Metadata(toLocalTimeUs(inputBuffer.timeUs), decodedEntries);
          }
        }
      }
    } else if (result2 == C.RESULT_FORMAT_READ) {
      // A format read yields no sample; it only updates the offset applied to later buffers.
      outputFormatOffset = Assertions.checkNotNull(result.format).subsampleOffsetUs;
    }
  }

  private void dispatchOutput(Metadata metadata) {
    if (outputHandler != null) {
      outputHandler.obtainMessage(MSG_INVOKE_RENDERER, metadata).sendToTarget();
    } else {
      invokeOutput(metadata);
    }
  }

  
  
  @Override
  protected void onDisabled()
  {
    // Clears the decoder and offset so the next onStreamChanged starts afresh; the end flags are
    // left for onPositionReset.
    pendingMetadata = null;
    decoder = null;
    subsampleOffset = C.TIME_UNSET;
  }
}
