/*
 * Keeps a protection-specific header's payload as a raw ByteBuffer: c stores the passed buffer
 * itself and b returns it. Loading the class puts uuid, paired with this class, into
 * ProtectionSpecificHeader.a.
 */
package mp4.piff;

import com.googlecode.mp4parser.boxes.piff.ProtectionSpecificHeader;

import java.nio.ByteBuffer;
import java.util.UUID;

public class PiffUuidBox
    extends ProtectionSpecificHeader
{
  public static UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
  ByteBuffer buffer;
  
  static {
    ProtectionSpecificHeader.a.put(uuid, PiffUuidBox.class);
  }
  
  public PiffUuidBox() {}
  
  @Override
  public ByteBuffer b()
  {
    return buffer;
  }
  
  @Override
  public void c(ByteBuffer data)
  {
    buffer = data;
  }
}
