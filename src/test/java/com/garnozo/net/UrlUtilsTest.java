/*
 * Fixes how UrlUtils and ColorUtils behave. Added query values are percent-encoded and placed
 * before the fragment, and read values are decoded.
 */
package com.garnozo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnozo.util.ColorUtils;

import org.junit.Test;

public class UrlUtilsTest {

  @Test
  public void queryValuesAreEncodedAndDecoded() {
    String url = UrlUtils.addQueryParam("http://h/log#frag", "url", "http://x/?a=1&b=2");
    assertEquals("http://h/log?url=http%3A%2F%2Fx%2F%3Fa%3D1%26b%3D2#frag", url);
    assertEquals("http://x/?a=1&b=2", UrlUtils.getQueryParam(url, "url"));
    // A + reads as a space, and a bare name with no '=' gives null rather than an empty string.
    assertEquals("a b", UrlUtils.getQueryParam("http://h/?k=a+b&bare", "k"));
    assertNull(UrlUtils.getQueryParam("http://h/?k=a+b&bare", "bare"));
  }

  @Test
  public void colorSpecsParseAndHexHasSixDigits() {
    // toHex drops the alpha byte and writes six lowercase digits. A six-digit spec parses to the
    // same colour as its opaque eight-digit form.
    assertEquals("0000ff", ColorUtils.toHex(0xFF0000FF));
    assertEquals("1565c0", ColorUtils.toHex(ColorUtils.parseColor("#1565C0")));
    assertEquals(0xFF1565C0, ColorUtils.parseColor("#FF1565C0"));
  }
}
