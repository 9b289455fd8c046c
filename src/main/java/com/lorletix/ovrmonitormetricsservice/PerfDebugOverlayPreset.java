package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.SettingsConfig;

/**
 * A preset is an ordered list of stats and graphs to show. An entry's position in its array
 * becomes its sort priority.
 */
public class PerfDebugOverlayPreset {
   private final int[] statMetrics;
   private final int[] graphMetrics;

   /**
    * Shows no stats but still one graph.
    */
   public static final PerfDebugOverlayPreset PRESET_NONE = new PerfDebugOverlayPreset(
           new int[] { },
           new int[] {
             25
           }
   );

   public static final PerfDebugOverlayPreset PRESET_BASIC = new PerfDebugOverlayPreset(
           new int[] {
             2, 25, 17, 18, 64, 73, 36, 56
           },
           new int[] {
             25
           }
   );

   public static final PerfDebugOverlayPreset PRESET_ADVANCED = new PerfDebugOverlayPreset(
           new int[] {
             2, 43, 47, 48, 17, 18, 64, 73, 25, 75, 56, 57, 38, 35, 36, 89
           },
           new int[] {
             25, 56
           }
   );

   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_GPU = new PerfDebugOverlayPreset(
           new int[] {
             2, 43, 47, 48, 17, 18, 64, 73, 25, 75, 56, 57, 38, 35, 36, 89,
             117, 118, 119, 120, 124, 125, 132, 133
           },
           new int[] {
             25, 56
           }
   );

   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_MEMORY = new PerfDebugOverlayPreset(
           new int[] {
             2, 43, 47, 48, 17, 18, 64, 73, 25, 75, 56, 57, 38, 35, 36, 89,
             0, 82, 1, 81, 80, 84, 85
           },
           new int[] {
             25, 1
           }
   );

   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_GPU_AND_MEMORY = new PerfDebugOverlayPreset(
           new int[] {
             2, 43, 47, 48, 17, 18, 64, 73, 25, 75, 56, 57, 38, 35, 36, 89,
             0, 82, 1, 81, 117, 118, 119, 124
           },
           new int[] {
             25, 56
           }
   );

   private PerfDebugOverlayPreset(int[] statMetrics, int[] graphMetrics) {
      this.statMetrics = statMetrics;
      this.graphMetrics = graphMetrics;
   }

   public void apply() {
      SettingsConfig settings = DeviceManager.get().getSettings();

      // Disable all stats and graphs and reset their sort priorities
      for (int i = 0; i < 141; i++) {
         settings.enableStat(i, false);
         settings.enableGraph(i, false);
         // Every index from 0 to 140 is reset, so preset ids must be below 141. Disabled entries
         // are pushed past the preset's count. For PRESET_BASIC, the 8 chosen stats get 0–7 and
         // every other stat gets 8 plus its default.
         settings.setStatSortPriority(i, statMetrics.length + PerfDebugOverlay.GetDefaultStatSortPriority(i));
         settings.setGraphSortPriority(i, graphMetrics.length + PerfDebugOverlay.GetDefaultGraphSortPriority(i));
      }

      // Re-enable the stats and graphs that should be enabled
      for (int i = 0; i < statMetrics.length; i++) {
         int stat = statMetrics[i];
         settings.enableStat(stat, true);
         settings.setStatSortPriority(stat, i);
      }
      for (int i = 0; i < graphMetrics.length; i++) {
         int stat = graphMetrics[i];
         settings.enableGraph(stat, true);
         settings.setGraphSortPriority(stat, i);
      }
   }
}
