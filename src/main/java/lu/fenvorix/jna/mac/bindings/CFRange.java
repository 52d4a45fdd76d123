/*
 * JNA structure for a native range made of a start location and a length, both held as 64-bit
 * longs, with getFieldOrder fixing their layout order.
 */
package lu.fenvorix.jna.mac.bindings;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class CFRange extends Structure {
  public long location;
  public long length;

  public CFRange() {
    this.location = 0;
    this.length = 0;
  }

  public CFRange(long location, long length) {
    this.location = location;
    this.length = length;
  }

  @Override
  protected List<String> getFieldOrder() {
    return Arrays.asList("location", "length");
  }

  /**
   * By-value variant, needed where a native function takes the range itself, as
   * CFStringGetCharacters in Foundation does.
   */
  public static class ByValue extends CFRange implements Structure.ByValue {

    public ByValue() {
    }

    public ByValue(long location, long length) {
      super(location, length);
    }
  }
}
