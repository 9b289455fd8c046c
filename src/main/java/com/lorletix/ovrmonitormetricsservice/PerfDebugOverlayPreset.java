/*
 * Defines six fixed overlay presets, each an ordered list of stat metric ids and an ordered list
 * of graph metric ids. apply writes a preset into the device's SettingsConfig. It first disables
 * every stat and graph below METRIC_MAX_AGGREGATED and moves their sort priorities past the
 * preset's length. It then enables the preset's ids with each id's array position as its priority,
 * so preset entries sort first, in the order listed.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.SettingsConfig;

public class PerfDebugOverlayPreset {
   /**
    * Array order is meaningful, because each id's index becomes its sort priority in apply.
    */
   private final int[] statMetrics;
   private final int[] graphMetrics;

   /**
    * Applying this preset leaves every stat off and shows only the frame-rate graph.
    */
   public static final PerfDebugOverlayPreset PRESET_NONE = new PerfDebugOverlayPreset(
           new int[] { },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE
           }
   );

   /**
    * 8 stats and 1 graph, so apply gives the chosen stats priorities 0 to 7.
    */
   public static final PerfDebugOverlayPreset PRESET_BASIC = new PerfDebugOverlayPreset(
           new int[] {
             ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE, ovrMetric.METRIC_AVERAGE_FRAME_RATE,
             ovrMetric.METRIC_CPU_LEVEL, ovrMetric.METRIC_GPU_LEVEL,
             ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
             ovrMetric.METRIC_STALE_FRAME_COUNT, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS
           },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE
           }
   );

   /**
    * 16 stats that cover frame timing, CPU/GPU levels and utilization, eye buffers and layers,
    * plus graphs for frame rate and app GPU time.
    */
   public static final PerfDebugOverlayPreset PRESET_ADVANCED = new PerfDebugOverlayPreset(
           new int[] {
             ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE, ovrMetric.METRIC_FOVEATION_LEVEL,
             ovrMetric.METRIC_EYE_BUFFER_WIDTH, ovrMetric.METRIC_EYE_BUFFER_HEIGHT,
             ovrMetric.METRIC_CPU_LEVEL, ovrMetric.METRIC_GPU_LEVEL,
             ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_SPACEWARPED_FRAMES_PER_SECOND,
             ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS,
             ovrMetric.METRIC_TIMEWARP_GPU_TIME_MICROSECONDS, ovrMetric.METRIC_TOTAL_LAYER_COUNT,
             ovrMetric.METRIC_EARLY_FRAME_COUNT, ovrMetric.METRIC_STALE_FRAME_COUNT,
             ovrMetric.METRIC_MAX_CONSECUTIVE_STALE_FRAMES
           },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS
           }
   );

   /**
    * The 16 ADVANCED stats followed by 8 GPU shader and texture statistics, 24 in all, with the
    * same two graphs as ADVANCED.
    */
   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_GPU = new PerfDebugOverlayPreset(
           new int[] {
             ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE, ovrMetric.METRIC_FOVEATION_LEVEL,
             ovrMetric.METRIC_EYE_BUFFER_WIDTH, ovrMetric.METRIC_EYE_BUFFER_HEIGHT,
             ovrMetric.METRIC_CPU_LEVEL, ovrMetric.METRIC_GPU_LEVEL,
             ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_SPACEWARPED_FRAMES_PER_SECOND,
             ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS,
             ovrMetric.METRIC_TIMEWARP_GPU_TIME_MICROSECONDS, ovrMetric.METRIC_TOTAL_LAYER_COUNT,
             ovrMetric.METRIC_EARLY_FRAME_COUNT, ovrMetric.METRIC_STALE_FRAME_COUNT,
             ovrMetric.METRIC_MAX_CONSECUTIVE_STALE_FRAMES,
             ovrMetric.METRIC_AVERAGE_VERTICES_PER_FRAME, ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE,
             ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT,
             ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX,
             ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS,
             ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_VERTICES,
             ovrMetric.METRIC_PERCENTAGE_TEXTURE_LINEAR_FILTERED,
             ovrMetric.METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED
           },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS
           }
   );

   /**
    * The 16 ADVANCED stats followed by 7 memory figures, 23 in all. The second graph is PSS
    * instead of app GPU time.
    */
   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_MEMORY = new PerfDebugOverlayPreset(
           new int[] {
             ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE, ovrMetric.METRIC_FOVEATION_LEVEL,
             ovrMetric.METRIC_EYE_BUFFER_WIDTH, ovrMetric.METRIC_EYE_BUFFER_HEIGHT,
             ovrMetric.METRIC_CPU_LEVEL, ovrMetric.METRIC_GPU_LEVEL,
             ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_SPACEWARPED_FRAMES_PER_SECOND,
             ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS,
             ovrMetric.METRIC_TIMEWARP_GPU_TIME_MICROSECONDS, ovrMetric.METRIC_TOTAL_LAYER_COUNT,
             ovrMetric.METRIC_EARLY_FRAME_COUNT, ovrMetric.METRIC_STALE_FRAME_COUNT,
             ovrMetric.METRIC_MAX_CONSECUTIVE_STALE_FRAMES, ovrMetric.METRIC_AVAILABLE_MEMORY_MB,
             ovrMetric.METRIC_APPLICATION_USS_MB, ovrMetric.METRIC_APPLICATION_PSS_MB,
             ovrMetric.METRIC_APPLICATION_RSS_MB, ovrMetric.METRIC_APPLICATION_VSS_MB,
             ovrMetric.METRIC_APPLICATION_PRIVATE_DIRTY_MB,
             ovrMetric.METRIC_APPLICATION_PRIVATE_CLEAN_MB
           },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_APPLICATION_PSS_MB
           }
   );

   /**
    * The 16 ADVANCED stats followed by 4 memory figures and 4 GPU figures, 24 in all. Memory
    * values such as VSS and private dirty/clean are not in this set.
    */
   public static final PerfDebugOverlayPreset PRESET_ADVANCED_PLUS_GPU_AND_MEMORY = new PerfDebugOverlayPreset(
           new int[] {
             ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE, ovrMetric.METRIC_FOVEATION_LEVEL,
             ovrMetric.METRIC_EYE_BUFFER_WIDTH, ovrMetric.METRIC_EYE_BUFFER_HEIGHT,
             ovrMetric.METRIC_CPU_LEVEL, ovrMetric.METRIC_GPU_LEVEL,
             ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_SPACEWARPED_FRAMES_PER_SECOND,
             ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS,
             ovrMetric.METRIC_TIMEWARP_GPU_TIME_MICROSECONDS, ovrMetric.METRIC_TOTAL_LAYER_COUNT,
             ovrMetric.METRIC_EARLY_FRAME_COUNT, ovrMetric.METRIC_STALE_FRAME_COUNT,
             ovrMetric.METRIC_MAX_CONSECUTIVE_STALE_FRAMES, ovrMetric.METRIC_AVAILABLE_MEMORY_MB,
             ovrMetric.METRIC_APPLICATION_USS_MB, ovrMetric.METRIC_APPLICATION_PSS_MB,
             ovrMetric.METRIC_APPLICATION_RSS_MB, ovrMetric.METRIC_AVERAGE_VERTICES_PER_FRAME,
             ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE,
             ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT,
             ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS
           },
           new int[] {
             ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS
           }
   );

   /**
    * Stores the arrays as given. The constructor is private, so the static presets above are the
    * only instances.
    */
   private PerfDebugOverlayPreset(int[] statMetrics, int[] graphMetrics) {
      this.statMetrics = statMetrics;
      this.graphMetrics = graphMetrics;
   }

   public void apply() {
      // Changes settings only, and it does so in place.
      SettingsConfig settings = DeviceManager.get().getSettings();

      // Disable all stats and graphs and reset their sort priorities
      for (int i = 0; i < ovrMetric.METRIC_MAX_AGGREGATED; i++) {
         settings.enableStat(i, false);
         settings.enableGraph(i, false);
         // Every built-in stat is reset, so preset ids must be built-in stats. Disabled entries
         // are pushed past the preset's count. For PRESET_BASIC, the 8 chosen stats get 0–7 and
         // every other stat gets 8 plus its default.
         settings.setStatSortPriority(i, statMetrics.length + PerfDebugOverlay.GetDefaultStatSortPriority(i));
         // For a preset with 2 graphs, such as ADVANCED, graphs outside the preset get 2 plus
         // their default priority while the preset's graphs get 0 and 1.
         settings.setGraphSortPriority(i, graphMetrics.length + PerfDebugOverlay.GetDefaultGraphSortPriority(i));
      }

      // Re-enable the stats and graphs that should be enabled
      for (int i = 0; i < statMetrics.length; i++) {
         int stat = statMetrics[i];
         settings.enableStat(stat, true);
         // The array position overrides the pushed-back priority set in the reset loop, which puts
         // this stat ahead of every disabled one.
         settings.setStatSortPriority(stat, i);
      }
      for (int i = 0; i < graphMetrics.length; i++) {
         int stat = graphMetrics[i];
         settings.enableGraph(stat, true);
         settings.setGraphSortPriority(stat, i);
      }
   }
}
