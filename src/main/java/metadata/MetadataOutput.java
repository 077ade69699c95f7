package metadata;

import androidx.media3.common.Metadata;

/**
 * A sink for metadata information.
 */
public interface MetadataOutput {

  /** Called when metadata is emitted. */
  void onMetadata(Metadata metadata);

}
