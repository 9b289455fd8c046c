/*
 * Round-trips events and package names through SerializationBuffer. A data event and a debug event
 * are written one after the other and read back through their creators in the same order, with
 * every stat, time, string and flag compared. The package-name encoder is checked for a real name
 * and an empty string, and for writing fewer bytes than the name has characters.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;
import com.lorletix.ovrmonitormetricsservice.device.PackageNameHuffmanEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSerializationTest {
  @Test
  public void dataAndDebugEventsSurviveTheBufferThroughTheirCreators() {
    // Sized for all built-in stats; only three are set, and the rest are compared too.
    DataEvent data = new DataEvent(1700000000123L, ovrMetric.METRIC_MAX_AGGREGATED);
    data.setStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE, 72);
    data.setStat(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS, 9000);
    data.setStat(ovrMetric.METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS, 1234);
    // Non-ASCII characters test string encoding; the true flag is read back through isTransient.
    DebugEvent debug = new DebugEvent(1700000000456L, "frame 42: ünïcode", true);

    SerializationBuffer buffer = new SerializationBuffer(4);
    data.writeToSerializationBuffer(buffer);
    debug.writeToSerializationBuffer(buffer);
    // Rewound so reading starts at the data event, which was written first; the creators must run
    // in write order.
    buffer.setDataPosition(0);
    DataEvent readData = DataEvent.CREATOR.createFromSerializationBuffer(buffer);
    DebugEvent readDebug = DebugEvent.CREATOR.createFromSerializationBuffer(buffer);

    // Neither creator read past the written bytes.
    assertFalse(buffer.didReadPastEndOfBuffer());
    assertEquals(data.getTime(), readData.getTime());
    assertEquals(data.StatsCount(), readData.StatsCount());
    // Every stat slot is compared, including those left unset.
    for (int stat = 0; stat < data.StatsCount(); stat++) {
      assertEquals(data.getStat(stat), readData.getStat(stat));
    }
    assertEquals(debug.getTime(), readDebug.getTime());
    assertEquals(debug.getDebugString(), readDebug.getDebugString());
    assertTrue(readDebug.isTransient());
  }

  @Test
  public void packageNamesRoundTripThroughTheHuffmanEncoder() {
    SerializationBuffer buffer = new SerializationBuffer();
    PackageNameHuffmanEncoder.writeString(buffer, "com.lorletix.ovrmonitormetricsservice");
    // An empty string must also round-trip, read correctly after a non-empty one in the same
    // buffer.
    PackageNameHuffmanEncoder.writeString(buffer, "");
    byte[] written = buffer.getData();
    buffer.setDataPosition(0);

    assertEquals("com.lorletix.ovrmonitormetricsservice", PackageNameHuffmanEncoder.readString(buffer));
    assertEquals("", PackageNameHuffmanEncoder.readString(buffer));
    // The encoded bytes number fewer than the name's characters, so common characters take under a
    // byte each.
    assertTrue(written.length < "com.lorletix.ovrmonitormetricsservice".length());
  }
}
