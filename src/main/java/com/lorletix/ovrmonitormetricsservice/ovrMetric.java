/*
 * Defines a fixed catalogue of 141 numbered metrics as integer constants, plus parallel tables
 * indexed by metric number: a string key, an integer limit, an Android string resource id for the
 * label, a category and a subcategory. A first static initializer checks every table's length
 * against METRIC_MAX_AGGREGATED. A second one builds the key-to-number map that metricWithName
 * reads. Predicates classify a metric number either by reading the category tables or by fixed
 * switch lists. Per-device helpers take a DeviceType and a CPU-core metric number and sort cores
 * into groups, and getSimilarCores combines those groups to list the cores that share a
 * classification.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.device.DeviceType;

import java.util.HashMap;

/**
 * Every member is static and there are no instance fields, so the class serves only as a holder of
 * constants, tables and helper functions; creating an instance gives access to nothing extra.
 */
public class ovrMetric {

    /**
     * Sentinel that metricWithName returns when the name is null or unknown. Because it is
     * negative, the range checks in the is...Stat predicates reject it and return false. The
     * switch-based predicates send it to their default false branch, so passing it on unchecked to
     * those calls just yields false.
     */
    public static final int METRIC_NONE = -1;

    /** Categories of metrics. */
    public enum MetricCategory {
        /**
         * Each constant carries an Android string resource id for its label. The METRIC_CATEGORY
         * table assigns one of these constants to every metric number.
         */
        Performance(R.string.metric_category_performance),
        Graphics(R.string.metric_category_graphics),
        Memory(R.string.metric_category_memory),
        Tracking(R.string.metric_category_tracking),
        Power(R.string.metric_category_power),
        AppDefined(R.string.metric_category_app_defined),
        Other(R.string.metric_category_other),
        Display(R.string.metric_category_display);

        /**
         * The enum stores the int resource id, not the text, so it needs no Context. Turning the
         * id into a string is left to the code that reads getDisplayNameResId.
         */
        private final int displayNameResId;
        MetricCategory(int displayNameResId) {
            this.displayNameResId = displayNameResId;
        }

        public int getDisplayNameResId() {
            return displayNameResId;
        }
    }

    /** Subcategories of metrics. */
    public enum MetricSubCategory {
        /**
         * A subcategory is not tied to one category. Application appears under both Memory and
         * Graphics in the tables below, and FrameTiming appears under both Performance and
         * Display. Code that means one specific group must therefore test both tables, as
         * isMemoryStat does.
         */
        FrameTiming(R.string.metric_subcategory_frame_timing),
        GpuTime(R.string.metric_subcategory_gpu_time),
        Levels(R.string.metric_subcategory_levels),
        Utilization(R.string.metric_subcategory_utilization),
        CoreUtilization(R.string.metric_subcategory_core_utilization),
        Application(R.string.metric_subcategory_application),
        Gpu(R.string.metric_subcategory_gpu),
        Foveation(R.string.metric_subcategory_foveation),
        DynamicResolution(R.string.metric_subcategory_dynamic_resolution),
        GpuProfiler(R.string.metric_subcategory_gpu_profiler),
        SpaceWarp(R.string.metric_subcategory_space_warp),
        Taa(R.string.metric_subcategory_taa),
        Headset(R.string.metric_subcategory_headset),
        Hand(R.string.metric_subcategory_hand),
        Eye(R.string.metric_subcategory_eye),
        Face(R.string.metric_subcategory_face),
        Battery(R.string.metric_subcategory_battery),
        Frequency(R.string.metric_subcategory_frequency),
        /**
         * General is the subcategory of the Display rows for the overlay transfer function, the
         * front buffer size and the dimming settings (53 to 55 and 60 to 63).
         */
        General(R.string.metric_subcategory_general);

        private final int displayNameResId;
        MetricSubCategory(int displayNameResId) {
            this.displayNameResId = displayNameResId;
        }

        public int getDisplayNameResId() {
            return displayNameResId;
        }
    }

    /**
     * String keys in metric-number order: entry i is the key for the constant whose value is i,
     * and metricWithName maps keys back to numbers through METRIC_NAME_LOOKUP. The keys do not
     * always match the constant names. Index 22 (METRIC_SWAP_INTERVAL) has key minimum_vsyncs and
     * index 89 (METRIC_MAX_CONSECUTIVE_STALE_FRAMES) has stale_frames_consecutive, so lookups must
     * use these strings. Inserting an entry anywhere but the end shifts every later index, and the
     * same shift must then be made in the other four tables and in the constants.
     */
    public static final String METRIC_NAME[] = {
            "available_memory_MB",
            "app_pss_MB",
            "battery_level_percentage",
            "battery_temperature_celcius",
            "battery_current_now_milliamps",
            "power_count_neg",
            "power_count_pos",
            "power_current",
            "power_current_neg",
            "power_current_pos",
            "power_level_state",
            "power_voltage",
            "power_wattage",
            "power_wattage_neg",
            "power_wattage_pos",
            "iad_millimeter",
            "shader_hitches",
            "cpu_level",
            "gpu_level",
            "cpu_frequency_MHz",
            "gpu_frequency_MHz",
            "mem_frequency_MHz",
            "minimum_vsyncs",
            "extra_latency_mode",
            "phase_sync_mode",
            "average_frame_rate",
            "display_refresh_rate",
            "average_prediction_microseconds",
            "icfl_mean_microseconds",
            "icfl_stdev_microseconds",
            "slice_headroom_mean_microseconds",
            "slice_headroom_stdev_microseconds",
            "slice_gpu_start_delay_min_microseconds",
            "slice_gpu_start_delay_max_microseconds",
            "screen_tear_count",
            "early_frame_count",
            "stale_frame_count",
            "direct_render_frame_count",
            "total_layer_count",
            "merged_layer_count",
            "maximum_rotational_speed_degrees_per_second",
            "eye_texture_scale_factor",
            "foveation_mode",
            "foveation_level",
            "dynamic_foveation_enabled",
            "eye_tracked_foveation_latency_milliseconds",
            "symmetric_fov",
            "eye_buffer_width",
            "eye_buffer_height",
            "swap_chain_width",
            "swap_chain_height",
            "overlay_buffer_width",
            "overlay_buffer_height",
            "overlay_buffer_transfer_function",
            "front_buffer_width",
            "front_buffer_height",
            "app_gpu_time_microseconds",
            "timewarp_gpu_time_microseconds",
            "guardian_gpu_time_microseconds",
            "spc_gpu_time_microseconds",
            "local_dimming_enabled",
            "cabc_enabled",
            "temporal_dimming_enabled",
            "temporal_dimming_gain",
            "cpu_utilization_percentage",
            "cpu_utilization_percentage_core0",
            "cpu_utilization_percentage_core1",
            "cpu_utilization_percentage_core2",
            "cpu_utilization_percentage_core3",
            "cpu_utilization_percentage_core4",
            "cpu_utilization_percentage_core5",
            "cpu_utilization_percentage_core6",
            "cpu_utilization_percentage_core7",
            "gpu_utilization_percentage",
            "spacewarp_motion_vector_type",
            "spacewarped_frames_per_second",
            "extrapolation_factor_mean",
            "extrapolation_factor_rms",
            "data_extrapolation_factor_mean",
            "data_extrapolation_factor_rms",
            "app_vss_MB",
            "app_rss_MB",
            "app_uss_MB",
            "app_dalvik_pss_MB",
            "app_private_dirty_MB",
            "app_private_clean_MB",
            "app_gpu_physical_MB",
            "app_gpu_virtual_MB",
            "app_gpu_allocated_percentage",
            "stale_frames_consecutive",
            "max_repeated_frames",
            "skipped_frames",
            "face_tracking_overall_latency_milliseconds",
            "face_tracking_processing_latency_milliseconds",
            "face_tracking_frame_to_frame_latency_milliseconds",
            "face_tracking_frames_dropped",
            "face_tracking_frames_per_second",
            "eye_tracking_overall_latency_milliseconds",
            "eye_tracking_processing_latency_milliseconds",
            "eye_tracking_frame_to_frame_latency_milliseconds",
            "eye_tracking_frames_dropped",
            "eye_tracking_frames_per_second",
            "hand_tracking_overall_latency_milliseconds",
            "hand_tracking_processing_latency_milliseconds",
            "hand_tracking_frame_to_frame_latency_milliseconds",
            "hand_tracking_frames_dropped",
            "hand_tracking_frames_per_second",
            "dynres_recommendation_percentage",
            "dynres_recommendation_width",
            "dynres_recommendation_height",
            "app_frame_throttle",
            "taa_frames_processed_per_second",
            "taa_quality_level",
            "taa_fovea_radius",
            "taa_upscaling_quality",
            "taa_image_width",
            "taa_image_height",
            "avg_vertices_per_frame",
            "avg_fill_percentage",
            "avg_inst_per_frag",
            "avg_inst_per_vert",
            "avg_frag_inst_per_pixel",
            "avg_vert_inst_per_pixel",
            "avg_textures_per_frag",
            "percent_time_shading_frags",
            "percent_time_shading_verts",
            "percent_time_compute",
            "percent_vertex_fetch_stall",
            "percent_texture_fetch_stall",
            "percent_texture_l1_miss",
            "percent_texture_l2_miss",
            "percent_texture_nearest_filtered",
            "percent_texture_linear_filtered",
            "percent_texture_anisotropic_filtered",
            "vrshell_average_frame_rate",
            "vrshell_gpu_time_microseconds",
            "vrshell_and_guardian_gpu_time_microseconds",
            "render_scale",
            "main_thread_cpu_time_microseconds",
            "render_thread_cpu_time_microseconds",
            "phase_sync_wait_time_microseconds",
    };

    /**
     * Metric numbers run densely from 0 with no gaps, because they index the five parallel tables
     * directly. A new metric takes the next free number, needs a row at that position in every
     * table, and raises METRIC_MAX_AGGREGATED by one; otherwise the static length checks fail when
     * the class loads.
     */
    public static final int METRIC_AVAILABLE_MEMORY_MB = 0;
    public static final int METRIC_APPLICATION_PSS_MB = 1;
    public static final int METRIC_BATTERY_LEVEL_PERCENTAGE = 2;
    public static final int METRIC_BATTERY_TEMPERATURE_CELCIUS = 3;
    public static final int METRIC_BATTERY_CURRENT_NOW = 4;
    public static final int METRIC_POWER_COUNT_NEG = 5;
    public static final int METRIC_POWER_COUNT_POS = 6;
    public static final int METRIC_POWER_CURRENT = 7;
    public static final int METRIC_POWER_CURRENT_NEG = 8;
    public static final int METRIC_POWER_CURRENT_POS = 9;
    public static final int METRIC_POWER_LEVEL_STATE = 10;
    public static final int METRIC_POWER_VOLTAGE = 11;
    public static final int METRIC_POWER_WATTAGE = 12;
    public static final int METRIC_POWER_WATTAGE_NEG = 13;
    public static final int METRIC_POWER_WATTAGE_POS = 14;
    public static final int METRIC_IAD_MILLIMETER = 15;
    public static final int METRIC_SHADER_HITCHES = 16;
    public static final int METRIC_CPU_LEVEL = 17;
    public static final int METRIC_GPU_LEVEL = 18;
    public static final int METRIC_CPU_FREQUENCY_MHZ = 19;
    public static final int METRIC_GPU_FREQUENCY_MHZ = 20;
    public static final int METRIC_MEM_FREQUENCY_MHZ = 21;
    /**
     * metricWithName("minimum_vsyncs") returns this value, 22, and its label resource is
     * metric_minimum_vsyncs.
     */
    public static final int METRIC_SWAP_INTERVAL = 22;
    public static final int METRIC_EXTRA_LATENCY_MODE = 23;
    public static final int METRIC_PHASE_SYNC_MODE = 24;
    public static final int METRIC_AVERAGE_FRAME_RATE = 25;
    public static final int METRIC_DISPLAY_REFRESH_RATE = 26;
    public static final int METRIC_AVERAGE_PREDICTION_MICROSECONDS = 27;
    public static final int METRIC_ICFL_MEAN_MICROSECONDS = 28;
    public static final int METRIC_ICFL_STDEV_MICROSECONDS = 29;
    public static final int METRIC_SLICE_HEADROOM_MEAN_MICROSECONDS = 30;
    public static final int METRIC_SLICE_HEADROOM_STDEV_MICROSECONDS = 31;
    public static final int METRIC_SLICE_GPU_START_DELAY_MIN_MICROSECONDS = 32;
    public static final int METRIC_SLICE_GPU_START_DELAY_MAX_MICROSECONDS = 33;
    public static final int METRIC_SCREEN_TEAR_COUNT = 34;
    public static final int METRIC_EARLY_FRAME_COUNT = 35;
    public static final int METRIC_STALE_FRAME_COUNT = 36;
    public static final int METRIC_DIRECT_RENDER_FRAME_COUNT = 37;
    public static final int METRIC_TOTAL_LAYER_COUNT = 38;
    public static final int METRIC_MERGED_LAYER_COUNT = 39;
    public static final int METRIC_MAXIMUM_ROTATIONAL_SPEED_DEGREES_PER_SECOND = 40;
    public static final int METRIC_EYE_TEXTURE_SCALE_FACTOR = 41;
    public static final int METRIC_FOVEATION_MODE = 42;
    public static final int METRIC_FOVEATION_LEVEL = 43;
    public static final int METRIC_DYNAMIC_FOVEATION_ENABLED = 44;
    public static final int METRIC_EYE_TRACKED_FOVEATION_LATENCY_MILLISECONDS = 45;
    public static final int METRIC_SYMMETRIC_FOV = 46;
    public static final int METRIC_EYE_BUFFER_WIDTH = 47;
    public static final int METRIC_EYE_BUFFER_HEIGHT = 48;
    public static final int METRIC_SWAP_CHAIN_WIDTH = 49;
    public static final int METRIC_SWAP_CHAIN_HEIGHT = 50;
    public static final int METRIC_OVERLAY_BUFFER_WIDTH = 51;
    public static final int METRIC_OVERLAY_BUFFER_HEIGHT = 52;
    public static final int METRIC_OVERLAY_BUFFER_TRANSFER_FUNCTION = 53;
    public static final int METRIC_FRONT_BUFFER_WIDTH = 54;
    public static final int METRIC_FRONT_BUFFER_HEIGHT = 55;
    public static final int METRIC_APP_GPU_TIME_MICROSECONDS = 56;
    public static final int METRIC_TIMEWARP_GPU_TIME_MICROSECONDS = 57;
    public static final int METRIC_GUARDIAN_GPU_TIME_MICROSECONDS = 58;
    public static final int METRIC_SPC_GPU_TIME_MICROSECONDS = 59;
    public static final int METRIC_LOCAL_DIMMING_ENABLED = 60;
    public static final int METRIC_CABC_ENABLED = 61;
    public static final int METRIC_TEMPORAL_DIMMING_ENABLED = 62;
    public static final int METRIC_TEMPORAL_DIMMING_GAIN = 63;
    /**
     * The eight per-core numbers follow directly as 65 to 72, and the helpers near the end of the
     * class classify only these eight. More cores would need new numbers at the end of the range,
     * since inserting after 72 would renumber every metric above it.
     */
    public static final int METRIC_CPU_UTILIZATION = 64;
    public static final int METRIC_CPU_UTILIZATION_CORE0 = 65;
    public static final int METRIC_CPU_UTILIZATION_CORE1 = 66;
    public static final int METRIC_CPU_UTILIZATION_CORE2 = 67;
    public static final int METRIC_CPU_UTILIZATION_CORE3 = 68;
    public static final int METRIC_CPU_UTILIZATION_CORE4 = 69;
    public static final int METRIC_CPU_UTILIZATION_CORE5 = 70;
    public static final int METRIC_CPU_UTILIZATION_CORE6 = 71;
    public static final int METRIC_CPU_UTILIZATION_CORE7 = 72;
    public static final int METRIC_GPU_UTILIZATION = 73;
    public static final int METRIC_SPACEWARP_MOTION_VECTOR_TYPE = 74;
    public static final int METRIC_SPACEWARPED_FRAMES_PER_SECOND = 75;
    public static final int METRIC_EXTRAPOLATION_FACTOR_MEAN = 76;
    public static final int METRIC_EXTRAPOLATION_FACTOR_RMS = 77;
    public static final int METRIC_DATA_EXTRAPOLATION_FACTOR_MEAN = 78;
    public static final int METRIC_DATA_EXTRAPOLATION_FACTOR_RMS = 79;
    public static final int METRIC_APPLICATION_VSS_MB = 80;
    public static final int METRIC_APPLICATION_RSS_MB = 81;
    public static final int METRIC_APPLICATION_USS_MB = 82;
    public static final int METRIC_APPLICATION_DALVIK_PSS_MB = 83;
    public static final int METRIC_APPLICATION_PRIVATE_DIRTY_MB = 84;
    public static final int METRIC_APPLICATION_PRIVATE_CLEAN_MB = 85;
    public static final int METRIC_APPLICATION_GPU_PHYSICAL_MB = 86;
    public static final int METRIC_APPLICATION_GPU_VIRTUAL_MB = 87;
    public static final int METRIC_APPLICATION_GPU_ALLOCATED_PERCENTAGE = 88;
    public static final int METRIC_MAX_CONSECUTIVE_STALE_FRAMES = 89;
    public static final int METRIC_MAX_REPEATED_FRAMES = 90;
    public static final int METRIC_SKIPPED_FRAMES = 91;
    public static final int METRIC_FACE_TRACKING_OVERALL_LATENCY_MILLISECONDS = 92;
    public static final int METRIC_FACE_TRACKING_PROCESSING_LATENCY_MILLISECONDS = 93;
    public static final int METRIC_FACE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS = 94;
    public static final int METRIC_FACE_TRACKING_FRAMES_DROPPED = 95;
    public static final int METRIC_FACE_TRACKING_FRAMES_PER_SECOND = 96;
    public static final int METRIC_EYE_TRACKING_OVERALL_LATENCY_MILLISECONDS = 97;
    public static final int METRIC_EYE_TRACKING_PROCESSING_LATENCY_MILLISECONDS = 98;
    public static final int METRIC_EYE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS = 99;
    public static final int METRIC_EYE_TRACKING_FRAMES_DROPPED = 100;
    public static final int METRIC_EYE_TRACKING_FRAMES_PER_SECOND = 101;
    public static final int METRIC_HAND_TRACKING_OVERALL_LATENCY_MILLISECONDS = 102;
    public static final int METRIC_HAND_TRACKING_PROCESSING_LATENCY_MILLISECONDS = 103;
    public static final int METRIC_HAND_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS = 104;
    public static final int METRIC_HAND_TRACKING_FRAMES_DROPPED = 105;
    public static final int METRIC_HAND_TRACKING_FRAMES_PER_SECOND = 106;
    public static final int METRIC_DYNRES_RECOMMENDATION_PERCENTAGE = 107;
    public static final int METRIC_DYNRES_RECOMMENDATION_WIDTH = 108;
    public static final int METRIC_DYNRES_RECOMMENDATION_HEIGHT = 109;
    public static final int METRIC_APP_FRAME_THROTTLE = 110;
    public static final int METRIC_TAA_FRAMES_PROCESSED_PER_SECOND = 111;
    public static final int METRIC_TAA_QUALITY_LEVEL = 112;
    public static final int METRIC_TAA_FOVEA_RADIUS = 113;
    public static final int METRIC_TAA_UPSCALING_QUALITY = 114;
    public static final int METRIC_TAA_IMAGE_WIDTH = 115;
    public static final int METRIC_TAA_IMAGE_HEIGHT = 116;
    public static final int METRIC_AVERAGE_VERTICES_PER_FRAME = 117;
    public static final int METRIC_AVERAGE_FILL_PERCENTAGE = 118;
    public static final int METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT = 119;
    public static final int METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX = 120;
    public static final int METRIC_AVERAGE_FRAGMENT_INSTRUCTIONS_PER_PIXEL = 121;
    public static final int METRIC_AVERAGE_VERTEX_INSTRUCTIONS_PER_PIXEL = 122;
    public static final int METRIC_AVERAGE_TEXTURES_PER_FRAGMENT = 123;
    public static final int METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS = 124;
    public static final int METRIC_PERCENTAGE_TIME_SHADING_VERTICES = 125;
    public static final int METRIC_PERCENTAGE_TIME_COMPUTE = 126;
    public static final int METRIC_PERCENTAGE_VERTEX_FETCH_STALL = 127;
    public static final int METRIC_PERCENTAGE_TEXTURE_FETCH_STALL = 128;
    public static final int METRIC_PERCENTAGE_TEXTURE_L1_MISS = 129;
    public static final int METRIC_PERCENTAGE_TEXTURE_L2_MISS = 130;
    public static final int METRIC_PERCENTAGE_TEXTURE_NEAREST_FILTERED = 131;
    public static final int METRIC_PERCENTAGE_TEXTURE_LINEAR_FILTERED = 132;
    public static final int METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED = 133;
    public static final int METRIC_VRSHELL_AVERAGE_FRAME_RATE = 134;
    public static final int METRIC_VRSHELL_GPU_TIME_MICROSECONDS = 135;
    public static final int METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS = 136;
    public static final int METRIC_RENDER_SCALE = 137;

    /**
     * These three, together with six GPU-time metrics, make up the list for which
     * isFrametimeLimitedMetric returns true.
     */
    public static final int METRIC_MAIN_THREAD_CPU_TIME_MICROSECONDS = 138;
    public static final int METRIC_RENDER_THREAD_CPU_TIME_MICROSECONDS = 139;
    public static final int METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS = 140;

    /**
     * Count of metrics, one past the highest number (140). It is the expected length of every
     * table, the exclusive upper bound in the is...Stat range checks, and the loop bound when
     * METRIC_NAME_LOOKUP is filled. It is not itself a metric: used as an index, it would run past
     * the end of every table.
     */
    public static final int METRIC_MAX_AGGREGATED = 141;

    /**
     * Converts a METRIC_NAME key to its number with one hash lookup. Matching is exact and
     * case-sensitive because it goes through String equals in the HashMap. For example,
     * "app_pss_MB" gives 1, while "APP_PSS_MB" or the constant name "METRIC_APPLICATION_PSS_MB"
     * gives METRIC_NONE.
     */
    public static int metricWithName(String name) {
        // HashMap.get accepts a null key and would return null here, since no null key is ever
        // stored, so the result would be the same without this test. The explicit check just makes
        // the null case visible and skips the lookup.
        if (name == null) {
            return METRIC_NONE;
        }

        // The result is a boxed Integer so that a missing key comes back as null rather than a
        // default 0, which would be indistinguishable from METRIC_AVAILABLE_MEMORY_MB.
        Integer metric = METRIC_NAME_LOOKUP.get(name);
        return (metric != null) ? metric : METRIC_NONE;
    }

    /**
     * Membership test over a fixed list of five metrics: the two frame-rate averages, the TAA
     * processed-frames rate, and the early and stale frame counts. Any other number, including
     * METRIC_NONE or an out-of-range value, reaches default and returns false, so no bounds check
     * is needed. Adding a metric to this group means adding a case label here; the category tables
     * are not consulted.
     */
    public static boolean isFramerateLimitedMetric(final int stat) {
        switch (stat) {
            case METRIC_AVERAGE_FRAME_RATE:
            case METRIC_EARLY_FRAME_COUNT:
            case METRIC_STALE_FRAME_COUNT:
            case METRIC_TAA_FRAMES_PROCESSED_PER_SECOND:
            case METRIC_VRSHELL_AVERAGE_FRAME_RATE:
                return true;
            default: return false;
        }
    }

    /**
     * Same shape as isFramerateLimitedMetric, covering nine microsecond timing metrics: six
     * GPU-time readings plus the main-thread, render-thread and phase-sync-wait times. Other
     * microsecond metrics, such as the ICFL and slice-headroom statistics or the average
     * prediction, are not listed and return false. The two lists share no member, so any metric
     * number is in at most one of them.
     */
    public static boolean isFrametimeLimitedMetric(final int stat) {
        switch (stat) {
            case METRIC_APP_GPU_TIME_MICROSECONDS:
            case METRIC_TIMEWARP_GPU_TIME_MICROSECONDS:
            case METRIC_GUARDIAN_GPU_TIME_MICROSECONDS:
            case METRIC_SPC_GPU_TIME_MICROSECONDS:
            case METRIC_VRSHELL_GPU_TIME_MICROSECONDS:
            case METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS:
            case METRIC_MAIN_THREAD_CPU_TIME_MICROSECONDS:
            case METRIC_RENDER_THREAD_CPU_TIME_MICROSECONDS:
            case METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS:
                return true;
            default: return false;
        }
    }

    /**
     * One integer per metric number, in the same order as METRIC_NAME. For example,
     * METRIC_BATTERY_LEVEL_PERCENTAGE (2) maps to 100, METRIC_CPU_LEVEL (17) to 8 and
     * METRIC_GPU_LEVEL (18) to 7. The values are ints, so a fractional limit cannot be expressed
     * here. The length check only catches a change in the total; a row placed at the wrong
     * position but with the count unchanged silently shifts every later limit.
     */
    public static final int METRIC_MAX_VALUE[] = {
            9999,
            9999,
            100,
            100,
            9999,
            1,
            1,
            4500,
            4500,
            4500,
            3,
            5000,
            22500,
            8500,
            8500,
            100,
            120,
            8,
            7,
            5000,
            1000,
            2000,
            3,
            2,
            4,
            400,
            400,
            262143,
            262143,
            262143,
            262143,
            262143,
            262143,
            262143,
            400,
            400,
            400,
            400,
            99,
            99,
            600,
            10,
            2,
            4,
            1,
            1000,
            1,
            9999,
            9999,
            9999,
            9999,
            9999,
            9999,
            8,
            9999,
            9999,
            65535,
            65535,
            65535,
            65535,
            1,
            1,
            1,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            9,
            400,
            32767,
            65535,
            32767,
            65535,
            65535,
            9999,
            9999,
            9999,
            9999,
            9999,
            65535,
            65535,
            100,
            999,
            999,
            999,
            999,
            999,
            999,
            9999,
            255,
            999,
            999,
            999,
            999,
            255,
            999,
            999,
            999,
            999,
            255,
            100,
            9999,
            9999,
            100,
            255,
            3,
            3,
            3,
            65535,
            65535,
            9999,
            999,
            999,
            999,
            999,
            999,
            20,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            100,
            400,
            65535,
            65535,
            999,
            65535,
            65535,
            65535,
    };

    /**
     * Android string resource ids from the generated R class, one per metric number, used as the
     * label for each metric. A reference to a resource that does not exist fails at compile time
     * rather than in the length check. Like the other tables, rows are matched to metrics by
     * position only; nothing checks them against METRIC_NAME.
     */
    public static final int METRIC_DISPLAY_NAME[] = {
            R.string.metric_available_memory_MB,
            R.string.metric_app_pss_MB,
            R.string.metric_battery_level_percentage,
            R.string.metric_battery_temperature_celcius,
            R.string.metric_battery_current_now,
            R.string.metric_power_count_neg,
            R.string.metric_power_count_pos,
            R.string.metric_power_current,
            R.string.metric_power_current_neg,
            R.string.metric_power_current_pos,
            R.string.metric_power_level_state,
            R.string.metric_power_voltage,
            R.string.metric_power_wattage,
            R.string.metric_power_wattage_neg,
            R.string.metric_power_wattage_pos,
            R.string.metric_iad_millimeter,
            R.string.metric_shader_hitches,
            R.string.metric_cpu_level,
            R.string.metric_gpu_level,
            R.string.metric_cpu_frequency_MHz,
            R.string.metric_gpu_frequency_MHz,
            R.string.metric_mem_frequency_MHz,
            R.string.metric_minimum_vsyncs,
            R.string.metric_extra_latency_mode,
            R.string.metric_phase_sync_mode,
            R.string.metric_average_frame_rate,
            R.string.metric_display_refresh_rate,
            R.string.metric_average_prediction_microseconds,
            R.string.metric_icfl_mean_microseconds,
            R.string.metric_icfl_stdev_microseconds,
            R.string.metric_slice_headroom_mean_microseconds,
            R.string.metric_slice_headroom_stdev_microseconds,
            R.string.metric_slice_gpu_start_delay_min_microseconds,
            R.string.metric_slice_gpu_start_delay_max_microseconds,
            R.string.metric_screen_tear_count,
            R.string.metric_early_frame_count,
            R.string.metric_stale_frame_count,
            R.string.metric_direct_render_frame_count,
            R.string.metric_total_layer_count,
            R.string.metric_merged_layer_count,
            R.string.metric_maximum_rotational_speed_degrees_per_second,
            R.string.metric_eye_texture_scale_factor,
            R.string.metric_foveation_mode,
            R.string.metric_foveation_level,
            R.string.metric_dynamic_foveation_enabled,
            R.string.metric_eye_tracked_foveation_latency_milliseconds,
            R.string.metric_symmetric_fov,
            R.string.metric_eye_buffer_width,
            R.string.metric_eye_buffer_height,
            R.string.metric_swap_chain_width,
            R.string.metric_swap_chain_height,
            R.string.metric_overlay_buffer_width,
            R.string.metric_overlay_buffer_height,
            R.string.metric_overlay_buffer_transfer_function,
            R.string.metric_front_buffer_width,
            R.string.metric_front_buffer_height,
            R.string.metric_app_gpu_time_microseconds,
            R.string.metric_timewarp_gpu_time_microseconds,
            R.string.metric_guardian_gpu_time_microseconds,
            R.string.metric_spc_gpu_time_microseconds,
            R.string.metric_local_dimming_enabled,
            R.string.metric_cabc_enabled,
            R.string.metric_temporal_dimming_enabled,
            R.string.metric_temporal_dimming_gain,
            R.string.metric_cpu_utilization_percentage,
            R.string.metric_cpu_utilization_percentage_core0,
            R.string.metric_cpu_utilization_percentage_core1,
            R.string.metric_cpu_utilization_percentage_core2,
            R.string.metric_cpu_utilization_percentage_core3,
            R.string.metric_cpu_utilization_percentage_core4,
            R.string.metric_cpu_utilization_percentage_core5,
            R.string.metric_cpu_utilization_percentage_core6,
            R.string.metric_cpu_utilization_percentage_core7,
            R.string.metric_gpu_utilization_percentage,
            R.string.metric_spacewarp_motion_vector_type,
            R.string.metric_spacewarped_frames_per_second,
            R.string.metric_extrapolation_factor_mean,
            R.string.metric_extrapolation_factor_rms,
            R.string.metric_data_extrapolation_factor_mean,
            R.string.metric_data_extrapolation_factor_rms,
            R.string.metric_app_vss_MB,
            R.string.metric_app_rss_MB,
            R.string.metric_app_uss_MB,
            R.string.metric_app_dalvik_pss_MB,
            R.string.metric_app_private_dirty_MB,
            R.string.metric_app_private_clean_MB,
            R.string.metric_app_gpu_physical_MB,
            R.string.metric_app_gpu_virtual_MB,
            R.string.metric_app_gpu_allocated_percentage,
            R.string.metric_stale_frames_consecutive,
            R.string.metric_max_repeated_frames,
            R.string.metric_skipped_frames,
            R.string.metric_face_tracking_overall_latency_milliseconds,
            R.string.metric_face_tracking_processing_latency_milliseconds,
            R.string.metric_face_tracking_frame_to_frame_latency_milliseconds,
            R.string.metric_face_tracking_frames_dropped,
            R.string.metric_face_tracking_frames_per_second,
            R.string.metric_eye_tracking_overall_latency_milliseconds,
            R.string.metric_eye_tracking_processing_latency_milliseconds,
            R.string.metric_eye_tracking_frame_to_frame_latency_milliseconds,
            R.string.metric_eye_tracking_frames_dropped,
            R.string.metric_eye_tracking_frames_per_second,
            R.string.metric_hand_tracking_overall_latency_milliseconds,
            R.string.metric_hand_tracking_processing_latency_milliseconds,
            R.string.metric_hand_tracking_frame_to_frame_latency_milliseconds,
            R.string.metric_hand_tracking_frames_dropped,
            R.string.metric_hand_tracking_frames_per_second,
            R.string.metric_dynres_recommendation_percentage,
            R.string.metric_dynres_recommendation_width,
            R.string.metric_dynres_recommendation_height,
            R.string.metric_app_frame_throttle,
            R.string.metric_taa_frames_processed_per_second,
            R.string.metric_taa_quality_level,
            R.string.metric_taa_fovea_radius,
            R.string.metric_taa_upscaling_quality,
            R.string.metric_taa_image_width,
            R.string.metric_taa_image_height,
            R.string.metric_avg_vertices_per_frame,
            R.string.metric_avg_fill_percentage,
            R.string.metric_avg_inst_per_frag,
            R.string.metric_avg_inst_per_vert,
            R.string.metric_avg_frag_inst_per_pixel,
            R.string.metric_avg_vert_inst_per_pixel,
            R.string.metric_avg_textures_per_frag,
            R.string.metric_percent_time_shading_frags,
            R.string.metric_percent_time_shading_verts,
            R.string.metric_percent_time_compute,
            R.string.metric_percent_vertex_fetch_stall,
            R.string.metric_percent_texture_fetch_stall,
            R.string.metric_percent_texture_l1_miss,
            R.string.metric_percent_texture_l2_miss,
            R.string.metric_percent_texture_nearest_filtered,
            R.string.metric_percent_texture_linear_filtered,
            R.string.metric_percent_texture_anisotropic_filtered,
            R.string.metric_vrshell_average_frame_rate,
            R.string.metric_vrshell_gpu_time_microseconds,
            R.string.metric_vrshell_and_guardian_gpu_time_microseconds,
            R.string.metric_render_scale,
            R.string.metric_main_thread_cpu_time_microseconds,
            R.string.metric_render_thread_cpu_time_microseconds,
            R.string.metric_phase_sync_wait_time_microseconds,
    };

    /**
     * Category for each metric number. The trailing comments name the constant each row belongs to
     * and are the only in-source guide to alignment. Categories hold metrics scattered across the
     * number range; Memory, for instance, covers 0, 1 and 80 to 88. Numeric ranges therefore
     * cannot replace a test against this table.
     */
    public static final MetricCategory METRIC_CATEGORY[] = {
            MetricCategory.Memory, /* METRIC_AVAILABLE_MEMORY_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_PSS_MB */
            MetricCategory.Power, /* METRIC_BATTERY_LEVEL_PERCENTAGE */
            MetricCategory.Power, /* METRIC_BATTERY_TEMPERATURE_CELCIUS */
            MetricCategory.Power, /* METRIC_BATTERY_CURRENT_NOW */
            MetricCategory.Power, /* METRIC_POWER_COUNT_NEG */
            MetricCategory.Power, /* METRIC_POWER_COUNT_POS */
            MetricCategory.Power, /* METRIC_POWER_CURRENT */
            MetricCategory.Power, /* METRIC_POWER_CURRENT_NEG */
            MetricCategory.Power, /* METRIC_POWER_CURRENT_POS */
            MetricCategory.Power, /* METRIC_POWER_LEVEL_STATE */
            MetricCategory.Power, /* METRIC_POWER_VOLTAGE */
            MetricCategory.Power, /* METRIC_POWER_WATTAGE */
            MetricCategory.Power, /* METRIC_POWER_WATTAGE_NEG */
            MetricCategory.Power, /* METRIC_POWER_WATTAGE_POS */
            MetricCategory.Tracking, /* METRIC_IAD_MILLIMETER */
            MetricCategory.Display, /* METRIC_SHADER_HITCHES */
            MetricCategory.Performance, /* METRIC_CPU_LEVEL */
            MetricCategory.Performance, /* METRIC_GPU_LEVEL */
            MetricCategory.Performance, /* METRIC_CPU_FREQUENCY_MHZ */
            MetricCategory.Performance, /* METRIC_GPU_FREQUENCY_MHZ */
            MetricCategory.Performance, /* METRIC_MEM_FREQUENCY_MHZ */
            MetricCategory.Performance, /* METRIC_SWAP_INTERVAL */
            MetricCategory.Performance, /* METRIC_EXTRA_LATENCY_MODE */
            MetricCategory.Performance, /* METRIC_PHASE_SYNC_MODE */
            MetricCategory.Performance, /* METRIC_AVERAGE_FRAME_RATE */
            MetricCategory.Performance, /* METRIC_DISPLAY_REFRESH_RATE */
            MetricCategory.Performance, /* METRIC_AVERAGE_PREDICTION_MICROSECONDS */
            MetricCategory.Display, /* METRIC_ICFL_MEAN_MICROSECONDS */
            MetricCategory.Display, /* METRIC_ICFL_STDEV_MICROSECONDS */
            MetricCategory.Display, /* METRIC_SLICE_HEADROOM_MEAN_MICROSECONDS */
            MetricCategory.Display, /* METRIC_SLICE_HEADROOM_STDEV_MICROSECONDS */
            MetricCategory.Display, /* METRIC_SLICE_GPU_START_DELAY_MIN_MICROSECONDS */
            MetricCategory.Display, /* METRIC_SLICE_GPU_START_DELAY_MAX_MICROSECONDS */
            MetricCategory.Display, /* METRIC_SCREEN_TEAR_COUNT */
            MetricCategory.Performance, /* METRIC_EARLY_FRAME_COUNT */
            MetricCategory.Performance, /* METRIC_STALE_FRAME_COUNT */
            MetricCategory.Display, /* METRIC_DIRECT_RENDER_FRAME_COUNT */
            MetricCategory.Display, /* METRIC_TOTAL_LAYER_COUNT */
            MetricCategory.Display, /* METRIC_MERGED_LAYER_COUNT */
            MetricCategory.Tracking, /* METRIC_MAXIMUM_ROTATIONAL_SPEED_DEGREES_PER_SECOND */
            MetricCategory.Graphics, /* METRIC_EYE_TEXTURE_SCALE_FACTOR */
            MetricCategory.Graphics, /* METRIC_FOVEATION_MODE */
            MetricCategory.Graphics, /* METRIC_FOVEATION_LEVEL */
            MetricCategory.Graphics, /* METRIC_DYNAMIC_FOVEATION_ENABLED */
            MetricCategory.Graphics, /* METRIC_EYE_TRACKED_FOVEATION_LATENCY_MILLISECONDS */
            MetricCategory.Graphics, /* METRIC_SYMMETRIC_FOV */
            MetricCategory.Graphics, /* METRIC_EYE_BUFFER_WIDTH */
            MetricCategory.Graphics, /* METRIC_EYE_BUFFER_HEIGHT */
            MetricCategory.Graphics, /* METRIC_SWAP_CHAIN_WIDTH */
            MetricCategory.Graphics, /* METRIC_SWAP_CHAIN_HEIGHT */
            MetricCategory.Graphics, /* METRIC_OVERLAY_BUFFER_WIDTH */
            MetricCategory.Graphics, /* METRIC_OVERLAY_BUFFER_HEIGHT */
            MetricCategory.Display, /* METRIC_OVERLAY_BUFFER_TRANSFER_FUNCTION */
            MetricCategory.Display, /* METRIC_FRONT_BUFFER_WIDTH */
            MetricCategory.Display, /* METRIC_FRONT_BUFFER_HEIGHT */
            MetricCategory.Performance, /* METRIC_APP_GPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_TIMEWARP_GPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_GUARDIAN_GPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_SPC_GPU_TIME_MICROSECONDS */
            MetricCategory.Display, /* METRIC_LOCAL_DIMMING_ENABLED */
            MetricCategory.Display, /* METRIC_CABC_ENABLED */
            MetricCategory.Display, /* METRIC_TEMPORAL_DIMMING_ENABLED */
            MetricCategory.Display, /* METRIC_TEMPORAL_DIMMING_GAIN */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE0 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE1 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE2 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE3 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE4 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE5 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE6 */
            MetricCategory.Performance, /* METRIC_CPU_UTILIZATION_CORE7 */
            MetricCategory.Performance, /* METRIC_GPU_UTILIZATION */
            MetricCategory.Display, /* METRIC_SPACEWARP_MOTION_VECTOR_TYPE */
            MetricCategory.Display, /* METRIC_SPACEWARPED_FRAMES_PER_SECOND */
            MetricCategory.Display, /* METRIC_EXTRAPOLATION_FACTOR_MEAN */
            MetricCategory.Display, /* METRIC_EXTRAPOLATION_FACTOR_RMS */
            MetricCategory.Display, /* METRIC_DATA_EXTRAPOLATION_FACTOR_MEAN */
            MetricCategory.Display, /* METRIC_DATA_EXTRAPOLATION_FACTOR_RMS */
            MetricCategory.Memory, /* METRIC_APPLICATION_VSS_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_RSS_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_USS_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_DALVIK_PSS_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_PRIVATE_DIRTY_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_PRIVATE_CLEAN_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_GPU_PHYSICAL_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_GPU_VIRTUAL_MB */
            MetricCategory.Memory, /* METRIC_APPLICATION_GPU_ALLOCATED_PERCENTAGE */
            MetricCategory.Performance, /* METRIC_MAX_CONSECUTIVE_STALE_FRAMES */
            MetricCategory.Performance, /* METRIC_MAX_REPEATED_FRAMES */
            MetricCategory.Performance, /* METRIC_SKIPPED_FRAMES */
            MetricCategory.Tracking, /* METRIC_FACE_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_FACE_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_FACE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_FACE_TRACKING_FRAMES_DROPPED */
            MetricCategory.Tracking, /* METRIC_FACE_TRACKING_FRAMES_PER_SECOND */
            MetricCategory.Tracking, /* METRIC_EYE_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_EYE_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_EYE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_EYE_TRACKING_FRAMES_DROPPED */
            MetricCategory.Tracking, /* METRIC_EYE_TRACKING_FRAMES_PER_SECOND */
            MetricCategory.Tracking, /* METRIC_HAND_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_HAND_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_HAND_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricCategory.Tracking, /* METRIC_HAND_TRACKING_FRAMES_DROPPED */
            MetricCategory.Tracking, /* METRIC_HAND_TRACKING_FRAMES_PER_SECOND */
            MetricCategory.Graphics, /* METRIC_DYNRES_RECOMMENDATION_PERCENTAGE */
            MetricCategory.Graphics, /* METRIC_DYNRES_RECOMMENDATION_WIDTH */
            MetricCategory.Graphics, /* METRIC_DYNRES_RECOMMENDATION_HEIGHT */
            MetricCategory.Performance, /* METRIC_APP_FRAME_THROTTLE */
            MetricCategory.Display, /* METRIC_TAA_FRAMES_PROCESSED_PER_SECOND */
            MetricCategory.Display, /* METRIC_TAA_QUALITY_LEVEL */
            MetricCategory.Display, /* METRIC_TAA_FOVEA_RADIUS */
            MetricCategory.Display, /* METRIC_TAA_UPSCALING_QUALITY */
            MetricCategory.Display, /* METRIC_TAA_IMAGE_WIDTH */
            MetricCategory.Display, /* METRIC_TAA_IMAGE_HEIGHT */
            MetricCategory.Graphics, /* METRIC_AVERAGE_VERTICES_PER_FRAME */
            MetricCategory.Graphics, /* METRIC_AVERAGE_FILL_PERCENTAGE */
            MetricCategory.Graphics, /* METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT */
            MetricCategory.Graphics, /* METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX */
            MetricCategory.Graphics, /* METRIC_AVERAGE_FRAGMENT_INSTRUCTIONS_PER_PIXEL */
            MetricCategory.Graphics, /* METRIC_AVERAGE_VERTEX_INSTRUCTIONS_PER_PIXEL */
            MetricCategory.Graphics, /* METRIC_AVERAGE_TEXTURES_PER_FRAGMENT */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TIME_SHADING_VERTICES */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TIME_COMPUTE */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_VERTEX_FETCH_STALL */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_FETCH_STALL */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_L1_MISS */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_L2_MISS */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_NEAREST_FILTERED */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_LINEAR_FILTERED */
            MetricCategory.Graphics, /* METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED */
            MetricCategory.Performance, /* METRIC_VRSHELL_AVERAGE_FRAME_RATE */
            MetricCategory.Performance, /* METRIC_VRSHELL_GPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS */
            MetricCategory.Graphics, /* METRIC_RENDER_SCALE */
            MetricCategory.Performance, /* METRIC_MAIN_THREAD_CPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_RENDER_THREAD_CPU_TIME_MICROSECONDS */
            MetricCategory.Performance, /* METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS */
    };

    /**
     * Subcategory for each metric number, read by the GPU-profiler, memory, CPU-core, face, eye
     * and TAA predicates below. Changing a row here changes those predicates' answers without
     * touching their code. For example, moving a row to CoreUtilization makes isCpuCoreStat return
     * true for it, even though the per-core device helpers only recognise 65 to 72 through
     * explicit case labels.
     */
    public static final MetricSubCategory METRIC_SUBCATEGORY[] = {
            MetricSubCategory.Application, /* METRIC_AVAILABLE_MEMORY_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_PSS_MB */
            MetricSubCategory.Battery, /* METRIC_BATTERY_LEVEL_PERCENTAGE */
            MetricSubCategory.Battery, /* METRIC_BATTERY_TEMPERATURE_CELCIUS */
            MetricSubCategory.Battery, /* METRIC_BATTERY_CURRENT_NOW */
            MetricSubCategory.Battery, /* METRIC_POWER_COUNT_NEG */
            MetricSubCategory.Battery, /* METRIC_POWER_COUNT_POS */
            MetricSubCategory.Battery, /* METRIC_POWER_CURRENT */
            MetricSubCategory.Battery, /* METRIC_POWER_CURRENT_NEG */
            MetricSubCategory.Battery, /* METRIC_POWER_CURRENT_POS */
            MetricSubCategory.Battery, /* METRIC_POWER_LEVEL_STATE */
            MetricSubCategory.Battery, /* METRIC_POWER_VOLTAGE */
            MetricSubCategory.Battery, /* METRIC_POWER_WATTAGE */
            MetricSubCategory.Battery, /* METRIC_POWER_WATTAGE_NEG */
            MetricSubCategory.Battery, /* METRIC_POWER_WATTAGE_POS */
            MetricSubCategory.Headset, /* METRIC_IAD_MILLIMETER */
            MetricSubCategory.FrameTiming, /* METRIC_SHADER_HITCHES */
            MetricSubCategory.Levels, /* METRIC_CPU_LEVEL */
            MetricSubCategory.Levels, /* METRIC_GPU_LEVEL */
            MetricSubCategory.Frequency, /* METRIC_CPU_FREQUENCY_MHZ */
            MetricSubCategory.Frequency, /* METRIC_GPU_FREQUENCY_MHZ */
            MetricSubCategory.Frequency, /* METRIC_MEM_FREQUENCY_MHZ */
            MetricSubCategory.FrameTiming, /* METRIC_SWAP_INTERVAL */
            MetricSubCategory.FrameTiming, /* METRIC_EXTRA_LATENCY_MODE */
            MetricSubCategory.FrameTiming, /* METRIC_PHASE_SYNC_MODE */
            MetricSubCategory.FrameTiming, /* METRIC_AVERAGE_FRAME_RATE */
            MetricSubCategory.FrameTiming, /* METRIC_DISPLAY_REFRESH_RATE */
            MetricSubCategory.FrameTiming, /* METRIC_AVERAGE_PREDICTION_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_ICFL_MEAN_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_ICFL_STDEV_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_SLICE_HEADROOM_MEAN_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_SLICE_HEADROOM_STDEV_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_SLICE_GPU_START_DELAY_MIN_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_SLICE_GPU_START_DELAY_MAX_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_SCREEN_TEAR_COUNT */
            MetricSubCategory.FrameTiming, /* METRIC_EARLY_FRAME_COUNT */
            MetricSubCategory.FrameTiming, /* METRIC_STALE_FRAME_COUNT */
            MetricSubCategory.FrameTiming, /* METRIC_DIRECT_RENDER_FRAME_COUNT */
            MetricSubCategory.FrameTiming, /* METRIC_TOTAL_LAYER_COUNT */
            MetricSubCategory.FrameTiming, /* METRIC_MERGED_LAYER_COUNT */
            MetricSubCategory.Headset, /* METRIC_MAXIMUM_ROTATIONAL_SPEED_DEGREES_PER_SECOND */
            MetricSubCategory.Application, /* METRIC_EYE_TEXTURE_SCALE_FACTOR */
            MetricSubCategory.Foveation, /* METRIC_FOVEATION_MODE */
            MetricSubCategory.Foveation, /* METRIC_FOVEATION_LEVEL */
            MetricSubCategory.Foveation, /* METRIC_DYNAMIC_FOVEATION_ENABLED */
            MetricSubCategory.Foveation, /* METRIC_EYE_TRACKED_FOVEATION_LATENCY_MILLISECONDS */
            MetricSubCategory.Application, /* METRIC_SYMMETRIC_FOV */
            MetricSubCategory.Application, /* METRIC_EYE_BUFFER_WIDTH */
            MetricSubCategory.Application, /* METRIC_EYE_BUFFER_HEIGHT */
            MetricSubCategory.Application, /* METRIC_SWAP_CHAIN_WIDTH */
            MetricSubCategory.Application, /* METRIC_SWAP_CHAIN_HEIGHT */
            MetricSubCategory.Application, /* METRIC_OVERLAY_BUFFER_WIDTH */
            MetricSubCategory.Application, /* METRIC_OVERLAY_BUFFER_HEIGHT */
            MetricSubCategory.General, /* METRIC_OVERLAY_BUFFER_TRANSFER_FUNCTION */
            MetricSubCategory.General, /* METRIC_FRONT_BUFFER_WIDTH */
            MetricSubCategory.General, /* METRIC_FRONT_BUFFER_HEIGHT */
            MetricSubCategory.GpuTime, /* METRIC_APP_GPU_TIME_MICROSECONDS */
            MetricSubCategory.GpuTime, /* METRIC_TIMEWARP_GPU_TIME_MICROSECONDS */
            MetricSubCategory.GpuTime, /* METRIC_GUARDIAN_GPU_TIME_MICROSECONDS */
            MetricSubCategory.GpuTime, /* METRIC_SPC_GPU_TIME_MICROSECONDS */
            MetricSubCategory.General, /* METRIC_LOCAL_DIMMING_ENABLED */
            MetricSubCategory.General, /* METRIC_CABC_ENABLED */
            MetricSubCategory.General, /* METRIC_TEMPORAL_DIMMING_ENABLED */
            MetricSubCategory.General, /* METRIC_TEMPORAL_DIMMING_GAIN */
            MetricSubCategory.Utilization, /* METRIC_CPU_UTILIZATION */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE0 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE1 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE2 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE3 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE4 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE5 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE6 */
            MetricSubCategory.CoreUtilization, /* METRIC_CPU_UTILIZATION_CORE7 */
            MetricSubCategory.Utilization, /* METRIC_GPU_UTILIZATION */
            MetricSubCategory.SpaceWarp, /* METRIC_SPACEWARP_MOTION_VECTOR_TYPE */
            MetricSubCategory.SpaceWarp, /* METRIC_SPACEWARPED_FRAMES_PER_SECOND */
            MetricSubCategory.SpaceWarp, /* METRIC_EXTRAPOLATION_FACTOR_MEAN */
            MetricSubCategory.SpaceWarp, /* METRIC_EXTRAPOLATION_FACTOR_RMS */
            MetricSubCategory.SpaceWarp, /* METRIC_DATA_EXTRAPOLATION_FACTOR_MEAN */
            MetricSubCategory.SpaceWarp, /* METRIC_DATA_EXTRAPOLATION_FACTOR_RMS */
            MetricSubCategory.Application, /* METRIC_APPLICATION_VSS_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_RSS_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_USS_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_DALVIK_PSS_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_PRIVATE_DIRTY_MB */
            MetricSubCategory.Application, /* METRIC_APPLICATION_PRIVATE_CLEAN_MB */
            MetricSubCategory.Gpu, /* METRIC_APPLICATION_GPU_PHYSICAL_MB */
            MetricSubCategory.Gpu, /* METRIC_APPLICATION_GPU_VIRTUAL_MB */
            MetricSubCategory.Gpu, /* METRIC_APPLICATION_GPU_ALLOCATED_PERCENTAGE */
            MetricSubCategory.FrameTiming, /* METRIC_MAX_CONSECUTIVE_STALE_FRAMES */
            MetricSubCategory.FrameTiming, /* METRIC_MAX_REPEATED_FRAMES */
            MetricSubCategory.FrameTiming, /* METRIC_SKIPPED_FRAMES */
            MetricSubCategory.Face, /* METRIC_FACE_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricSubCategory.Face, /* METRIC_FACE_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricSubCategory.Face, /* METRIC_FACE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricSubCategory.Face, /* METRIC_FACE_TRACKING_FRAMES_DROPPED */
            MetricSubCategory.Face, /* METRIC_FACE_TRACKING_FRAMES_PER_SECOND */
            MetricSubCategory.Eye, /* METRIC_EYE_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricSubCategory.Eye, /* METRIC_EYE_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricSubCategory.Eye, /* METRIC_EYE_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricSubCategory.Eye, /* METRIC_EYE_TRACKING_FRAMES_DROPPED */
            MetricSubCategory.Eye, /* METRIC_EYE_TRACKING_FRAMES_PER_SECOND */
            MetricSubCategory.Hand, /* METRIC_HAND_TRACKING_OVERALL_LATENCY_MILLISECONDS */
            MetricSubCategory.Hand, /* METRIC_HAND_TRACKING_PROCESSING_LATENCY_MILLISECONDS */
            MetricSubCategory.Hand, /* METRIC_HAND_TRACKING_FRAME_TO_FRAME_LATENCY_MILLISECONDS */
            MetricSubCategory.Hand, /* METRIC_HAND_TRACKING_FRAMES_DROPPED */
            MetricSubCategory.Hand, /* METRIC_HAND_TRACKING_FRAMES_PER_SECOND */
            MetricSubCategory.DynamicResolution, /* METRIC_DYNRES_RECOMMENDATION_PERCENTAGE */
            MetricSubCategory.DynamicResolution, /* METRIC_DYNRES_RECOMMENDATION_WIDTH */
            MetricSubCategory.DynamicResolution, /* METRIC_DYNRES_RECOMMENDATION_HEIGHT */
            MetricSubCategory.FrameTiming, /* METRIC_APP_FRAME_THROTTLE */
            MetricSubCategory.Taa, /* METRIC_TAA_FRAMES_PROCESSED_PER_SECOND */
            MetricSubCategory.Taa, /* METRIC_TAA_QUALITY_LEVEL */
            MetricSubCategory.Taa, /* METRIC_TAA_FOVEA_RADIUS */
            MetricSubCategory.Taa, /* METRIC_TAA_UPSCALING_QUALITY */
            MetricSubCategory.Taa, /* METRIC_TAA_IMAGE_WIDTH */
            MetricSubCategory.Taa, /* METRIC_TAA_IMAGE_HEIGHT */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_VERTICES_PER_FRAME */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_FILL_PERCENTAGE */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_FRAGMENT_INSTRUCTIONS_PER_PIXEL */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_VERTEX_INSTRUCTIONS_PER_PIXEL */
            MetricSubCategory.GpuProfiler, /* METRIC_AVERAGE_TEXTURES_PER_FRAGMENT */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TIME_SHADING_VERTICES */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TIME_COMPUTE */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_VERTEX_FETCH_STALL */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_FETCH_STALL */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_L1_MISS */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_L2_MISS */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_NEAREST_FILTERED */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_LINEAR_FILTERED */
            MetricSubCategory.GpuProfiler, /* METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED */
            MetricSubCategory.FrameTiming, /* METRIC_VRSHELL_AVERAGE_FRAME_RATE */
            MetricSubCategory.GpuTime, /* METRIC_VRSHELL_GPU_TIME_MICROSECONDS */
            MetricSubCategory.GpuTime, /* METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS */
            MetricSubCategory.Application, /* METRIC_RENDER_SCALE */
            MetricSubCategory.FrameTiming, /* METRIC_MAIN_THREAD_CPU_TIME_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_RENDER_THREAD_CPU_TIME_MICROSECONDS */
            MetricSubCategory.FrameTiming, /* METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS */
    };

    static {
        // The tables are checked in turn and the first mismatch throws, so the message names only
        // one table even if several are wrong. This block runs before the field initializer of
        // METRIC_NAME_LOOKUP, so a length error stops class initialization before the name map is
        // ever built.
        staticAssertMetricsCount(METRIC_NAME.length, "METRIC_NAME");
        staticAssertMetricsCount(METRIC_MAX_VALUE.length, "METRIC_MAX_VALUE");
        staticAssertMetricsCount(METRIC_DISPLAY_NAME.length, "METRIC_DISPLAY_NAME");
        staticAssertMetricsCount(METRIC_CATEGORY.length, "METRIC_CATEGORY");
        // METRIC_MAX_VALUE and METRIC_DISPLAY_NAME are checked like the others even though no
        // method in this class reads them.
        staticAssertMetricsCount(METRIC_SUBCATEGORY.length, "METRIC_SUBCATEGORY");
    }

    /**
     * Throws when a table length differs from METRIC_MAX_AGGREGATED. It is called from a static initializer, so the
     * AssertionError escapes class initialization. The first use of ovrMetric fails with it, and
     * every later use gets NoClassDefFoundError. The error is thrown directly, so the check runs
     * whether or not Java assertions are enabled.
     */
    public static void staticAssertMetricsCount(final int actualMetricLength, final String metricAttributeName) {
        // Worked case: with one extra key appended to METRIC_NAME, actualMetricLength is 142, and
        // the message reads "Expected 141 attributes for attribute named METRIC_NAME, but actually
        // got 142 instead."
        if (METRIC_MAX_AGGREGATED == actualMetricLength) return;
        throw new java.lang.AssertionError("!!FAILED ASSERTION!! -- Expected " + METRIC_MAX_AGGREGATED +
                " attributes for attribute named " + metricAttributeName +
                ", but actually got " + actualMetricLength + " instead.");
    }

    /**
     * The range test comes first so that METRIC_NONE or any number outside 0 to 140 returns false
     * instead of throwing ArrayIndexOutOfBoundsException on the table read. Inside the range, the
     * result is true for 117 to 133, the rows marked GpuProfiler.
     */
    public static boolean isGpuProfilerStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_SUBCATEGORY[stat] == MetricSubCategory.GpuProfiler;
        } else {
            return false;
        }
    }

    /**
     * Requires both the Memory category and the Application subcategory, which selects 0, 1 and 80
     * to 85. The three GPU memory rows, 86 to 88, are Memory with subcategory Gpu and return
     * false. Graphics rows that use Application, such as METRIC_EYE_TEXTURE_SCALE_FACTOR (41),
     * fail the category test.
     */
    public static boolean isMemoryStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_CATEGORY[stat] == MetricCategory.Memory
                    &&
                   METRIC_SUBCATEGORY[stat] == MetricSubCategory.Application;
        } else {
            return false;
        }
    }

    /**
     * True only for rows 65 to 72. METRIC_CPU_UTILIZATION (64) and METRIC_GPU_UTILIZATION (73)
     * have subcategory Utilization, so the overall figures return false.
     */
    public static boolean isCpuCoreStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_SUBCATEGORY[stat] == MetricSubCategory.CoreUtilization;
        } else {
            return false;
        }
    }

    /**
     * True for 92 to 96. It says nothing about whether a device reports these metrics; that
     * question is answered by areFaceTrackingStatsAvailable, which depends only on DeviceType.
     */
    public static boolean isFaceTrackingStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_SUBCATEGORY[stat] == MetricSubCategory.Face;
        } else {
            return false;
        }
    }

    /**
     * True for 97 to 101. METRIC_EYE_TRACKED_FOVEATION_LATENCY_MILLISECONDS (45) has subcategory
     * Foveation, so it returns false despite its name.
     */
    public static boolean isEyeTrackingStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_SUBCATEGORY[stat] == MetricSubCategory.Eye;
        } else {
            return false;
        }
    }

    /**
     * True for 111 to 116. Row 111 is also in the isFramerateLimitedMetric list, so a TAA metric
     * can belong to both groups at once.
     */
    public static boolean isTaaStat(final int stat) {
        if (stat >= 0 && stat < METRIC_MAX_AGGREGATED) {
            return METRIC_SUBCATEGORY[stat] == MetricSubCategory.Taa;
        } else {
            return false;
        }
    }

    /**
     * Classifies a per-core metric number by device. Quest3, Quest3S and Device4 get true for
     * cores 3, 4 and 5; every other DeviceType, including Unknown, gets true for cores 4, 5 and 6.
     * Any number that is not a core metric, such as 64, falls to default and returns false. A null
     * deviceType does not throw here, because it is only compared with ==.
     */
    public static boolean isAppGoldCore(final DeviceType deviceType, final int core) {
        switch (core) {
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE0:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE1:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE2:
                return false;
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE3:
                // The same three-device test is written out again in isSystemSilverCore, and the
                // same three devices share a case group in isTimeWarpCore. A new device in this
                // family must be added to each copy, or the groups stop agreeing.
                return (deviceType == DeviceType.Quest3 || deviceType == DeviceType.Quest3S || deviceType == DeviceType.Device4);
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE4:
                return true;
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE5:
                return true;
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE6:
                // Core 6 flips opposite to core 3: one device group has 3, 4 and 5, the other has
                // 4, 5 and 6. So exactly three cores are gold on any device.
                return !(deviceType == DeviceType.Quest3 || deviceType == DeviceType.Quest3S || deviceType == DeviceType.Device4);
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE7:
                return false;
            default:
                return false;
        }
    }

    /**
     * Cores 0 and 1 are true on every device; cores 2 and 3 are true only outside the Quest3,
     * Quest3S and Device4 group. On Quest3, core 3 is gold and core 2 is neither gold nor silver.
     * Checked per device, this predicate and isAppGoldCore never both return true for the same
     * core.
     */
    public static boolean isSystemSilverCore(final DeviceType deviceType, final int core) {
        switch (core) {
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE0:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE1:
                return true;
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE2:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE3:
                // Cores 2 and 3 are the only ones whose silver status depends on the device, just
                // as cores 3 and 6 are the only ones whose gold status does.
                return !(deviceType == DeviceType.Quest3 || deviceType == DeviceType.Quest3S || deviceType == DeviceType.Device4);
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE4:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE5:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE6:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE7:
                return false;
            default:
                return false;
        }
    }

    /**
     * Picks one core per device and compares against it: Quest2 uses core 7, and every other
     * DeviceType, including Unknown, uses core 2. So on Quest2, core 2 is silver and not the
     * time-warp core, while on QuestPro core 2 is both silver and time-warp. Switching on an enum
     * throws NullPointerException for a null deviceType, unlike the == tests in the sibling
     * helpers.
     */
    public static boolean isTimeWarpCore(final DeviceType deviceType, final int core) {
        int nominalTimeWarpCore;
        switch (deviceType) {
            case Quest2:
                nominalTimeWarpCore = ovrMetric.METRIC_CPU_UTILIZATION_CORE7;
                break;
            case Quest3:
            case Quest3S:
            case Device4:
                nominalTimeWarpCore = ovrMetric.METRIC_CPU_UTILIZATION_CORE2;
                break;
            case QuestPro:
                nominalTimeWarpCore = ovrMetric.METRIC_CPU_UTILIZATION_CORE2;
                break;
            // Unknown and any constant not listed share the default, core 2. A newly added
            // DeviceType therefore needs no case here unless its time-warp core differs.
            case Unknown:
            default:
                nominalTimeWarpCore = ovrMetric.METRIC_CPU_UTILIZATION_CORE2;
                break;
        }
        // Comparing with a single nominal core means that, among the numbers 65 to 72, exactly one
        // is the time-warp core on any device.
        return (core == nominalTimeWarpCore);
    }

    /**
     * Only cores 6 and 7 can be missing: they exist on Quest2 and QuestPro and on no other device,
     * Unknown included. Every other number returns true, including non-core metrics such as 64, so
     * this does not test whether a number is a core.
     */
    public static boolean doesCoreExistOnDevice(final DeviceType deviceType, final int core) {
        switch (core) {
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE6:
            case ovrMetric.METRIC_CPU_UTILIZATION_CORE7:
                return (deviceType == DeviceType.Quest2 || deviceType == DeviceType.QuestPro);
            default:
                return true;
        }
    }

    /**
     * Depends only on DeviceType: true for QuestPro, Device4 and Unknown, and false for Quest2,
     * Quest3, Quest3S and any other constant. Unknown returns true here, while
     * doesCoreExistOnDevice treats Unknown as lacking cores 6 and 7; each helper picks its own
     * default. Switching on a null deviceType throws NullPointerException.
     */
    public static boolean areFaceTrackingStatsAvailable(final DeviceType deviceType) {
        switch (deviceType) {
            case QuestPro:
            case Device4:
            case Unknown:
                return true;
            // These labels share the default branch; they name the devices explicitly, but the
            // result would be the same without them.
            case Quest2:
            case Quest3:
            case Quest3S:
            default:
                return false;
        }
    }

    /**
     * Same device split as areFaceTrackingStatsAvailable. Because the two are separate methods,
     * changing the rule for one kind of tracking leaves the other untouched.
     */
    public static boolean areEyeTrackingStatsAvailable(final DeviceType deviceType) {
        switch (deviceType) {
            case QuestPro:
            case Device4:
            case Unknown:
                return true;
            case Quest2:
            case Quest3:
            case Quest3S:
            default:
                return false;
        }
    }

    /**
     * Two distinct core numbers are similar when all three classifications agree: gold, silver and
     * time-warp. A core is never similar to itself, which keeps the input out of getSimilarCores'
     * result. doesCoreExistOnDevice is not consulted, so on Quest3 cores 6 and 7, which are in no
     * group there, come out similar to each other.
     */
    private static boolean isSimilarCore(final DeviceType deviceType, final int core1, final int core2) {
        if (core1 == core2) {
            return false;
        }
        // Each test calls the helpers again rather than caching results. They are plain switch
        // lookups, and getSimilarCores makes sixteen calls to this method per request.
        if (isAppGoldCore(deviceType, core1) != isAppGoldCore(deviceType, core2))
            return false;
        if (isSystemSilverCore(deviceType, core1) != isSystemSilverCore(deviceType, core2))
            return false;
        // Worked case on Quest2: core 7 is the only time-warp core and is neither gold nor silver,
        // so every other core fails one of these tests against it, and getSimilarCores(Quest2,
        // CORE7) returns an empty array.
        if (isTimeWarpCore(deviceType, core1) != isTimeWarpCore(deviceType, core2))
            return false;
        return true;
    }

    /**
     * Returns, in ascending order from CORE0 (65) to CORE7 (72), the core numbers that
     * isSimilarCore accepts against the given core. On Quest3 with CORE4 (69), gold holds for 68,
     * 69 and 70, none of which is silver or time-warp, so the result is {68, 70}. On Quest2 with
     * CORE0 (65), cores 65 to 68 are silver only, giving {66, 67, 68}. A non-core input such as 64
     * is not rejected; on Quest3 it matches 71 and 72, which are also in no group.
     */
    public static int[] getSimilarCores(final DeviceType deviceType, final int core) {
        // Two passes over the same range: the first counts matches to size the array exactly, and
        // the second fills it. Both loops must use the same bounds and test, or the fill pass
        // would leave trailing zeros or write past the end of the array.
        int numSimilarCores = 0;
        // The loop steps through constant values, so it depends on CORE0 to CORE7 being the
        // consecutive numbers 65 to 72.
        for (int core2 = ovrMetric.METRIC_CPU_UTILIZATION_CORE0; core2 <= ovrMetric.METRIC_CPU_UTILIZATION_CORE7; ++core2) {
            if (isSimilarCore(deviceType, core, core2)) {
                ++numSimilarCores;
            }
        }
        // With no matches this allocates a zero-length array rather than returning null, so the
        // result can always be iterated directly.
        int[] similarCores = new int[numSimilarCores];
        // The counter is reset here so that it serves as the write position for the second pass.
        numSimilarCores = 0;
        for (int core2 = ovrMetric.METRIC_CPU_UTILIZATION_CORE0; core2 <= ovrMetric.METRIC_CPU_UTILIZATION_CORE7; ++core2) {
            if (isSimilarCore(deviceType, core, core2)) {
                similarCores[numSimilarCores] = core2;
                ++numSimilarCores;
            }
        }
        return similarCores;
    }

    /**
     * Key-to-number map for metricWithName. It is private and written only in the static block
     * below, during class initialization, and is only read afterwards. Class initialization
     * finishes before any thread can use the class, so later reads see the complete map.
     */
    private static final HashMap<String, Integer> METRIC_NAME_LOOKUP = new HashMap<>();

    static {
        // This runs after the length checks in the earlier static block, so by now every table is
        // known to hold METRIC_MAX_AGGREGATED entries.
        for (int i = 0; i < METRIC_MAX_AGGREGATED; i++) {
            // put overwrites existing entries, so if two METRIC_NAME entries were ever equal, the
            // higher index would win and the lower one could no longer be found by name. i is
            // autoboxed to an Integer for the map value.
            METRIC_NAME_LOOKUP.put(METRIC_NAME[i], i);
        }
    }
}
