/*
 * Builds the catalogue of image processors this device can offer and creates them on demand, one
 * at a time. The constructor first gathers candidate still sizes (a fixed list plus JPEG and YUV
 * output sizes reported by every camera) into one ordered set. It then walks a table of optional
 * processors, keeping each one whose feature string and native core requirements pass, and records
 * its type key and implementation class under that feature string. createProcessor, the
 * availability queries and ProcessorInfo all read that map, and every processor created receives
 * the same size array through its (Context, Size[]) constructor.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.SizeAreaComparator;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class CameraProcessorManagerImpl extends SCameraProcessorManager {
    private static final String TAG = "SEC_SDK/" + CameraProcessorManagerImpl.class.getSimpleName();
    /**
     * Holds the single live processor; createProcessor closes it before making another, so at most
     * one instance from this manager is open.
     */
    private SCameraProcessor mProcessorInstance = null;
    /**
     * Keyed by the feature string, such as the "dof" entry; insertion order follows the table
     * below, so getAvailableProcessorTypeList reports types in table order.
     */
    private final Map<String, ProcessorInfo> mMap;
    private final SortedSet<Size> mSupportedSizeSet;
    /**
     * Chosen once by the static block by API level; null below LOLLIPOP, in which case only the
     * fixed size list is used.
     */
    private static GetOutputSizeHelperBase HELPER_IMPL;

    @SuppressWarnings("unchecked")
    public CameraProcessorManagerImpl(Context context) {
        super(context);
        CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        // Ordered by the reverse of SizeAreaComparator's order; being a TreeSet, any size the
        // comparator ranks equal to one already present is dropped, so the repeated entries below
        // collapse.
        mSupportedSizeSet = new TreeSet<>(Collections.reverseOrder(new SizeAreaComparator()));
        mSupportedSizeSet.addAll(Arrays.asList(
                new Size(1440, 1440), new Size(720, 720),
                new Size(1920, 1080), new Size(1440, 1080), new Size(1088, 1088),
                new Size(1280, 720), new Size(1056, 704), new Size(1024, 768),
                new Size(960, 720), new Size(800, 450), new Size(720, 720), new Size(720, 480),
                new Size(640, 480), new Size(352, 288), new Size(320, 240), new Size(256, 144),
                new Size(176, 144), new Size(5312, 2988), new Size(3984, 2988),
                new Size(3264, 2448), new Size(3264, 1836), new Size(2976, 2976),
                new Size(2048, 1152), new Size(1920, 1080),
                new Size(1280, 720), new Size(960, 720), new Size(640, 480),
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)));
        // Any failure while querying cameras is only logged; the set keeps the fixed sizes plus
        // whatever cameras were read before the failure.
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (HELPER_IMPL != null) {
                    // Both JPEG and YUV_420_888 output sizes join the set, so a size one camera
                    // supports for either format is offered to every processor.
                    mSupportedSizeSet.addAll(HELPER_IMPL.getOutputSizes(map, ImageFormat.JPEG));
                    mSupportedSizeSet.addAll(HELPER_IMPL.getOutputSizes(map, ImageFormat.YUV_420_888));
                }
            }
        } catch (CameraAccessException e) {
            SDKUtil.Log.v(TAG, "Fail to access camera.", e);
        } catch (Throwable e) {
            SDKUtil.Log.v(TAG, "Unknown error.", e);
        }

        mMap = new LinkedHashMap<>();

        OptionalInfo[] table = new OptionalInfo[] {
                new OptionalInfo("com.samsung.android.sdk.camera.processor.panorama",
                        "com.samsung.android.sdk.camera.impl.processor.PanoramaProcessorImpl",
                        "PROCESSOR_TYPE_PANORAMA"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.lls",
                        "com.samsung.android.sdk.camera.impl.processor.LowLightProcessorImpl",
                        "PROCESSOR_TYPE_LOW_LIGHT"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.effect",
                        "com.samsung.android.sdk.camera.impl.processor.EffectProcessorImpl",
                        "PROCESSOR_TYPE_EFFECT"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.hdr",
                        "com.samsung.android.sdk.camera.impl.processor.HdrProcessorImpl",
                        "PROCESSOR_TYPE_HDR"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.dof",
                        "com.samsung.android.sdk.camera.impl.processor.DepthOfFieldProcessorImpl",
                        "PROCESSOR_TYPE_DEPTH_OF_FIELD"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.haze",
                        "com.samsung.android.sdk.camera.impl.processor.HazeRemoveProcessorImpl",
                        "PROCESSOR_TYPE_HAZE_REMOVE"),
                new OptionalInfo("com.samsung.android.sdk.camera.processor.gif",
                        "com.samsung.android.sdk.camera.impl.processor.GifProcessorImpl",
                        "PROCESSOR_TYPE_GIF"),
        };

        for (OptionalInfo info : table) {
            // A processor is skipped when the device lacks its system feature, except haze and
            // gif, which pass this check even without the feature.
            if (!mContext.getPackageManager().hasSystemFeature(info.getSystemFeature()) && !"com.samsung.android.sdk.camera.processor.haze".equals(info.getSystemFeature()) && !"com.samsung.android.sdk.camera.processor.gif".equals(info.getSystemFeature())) {
                continue;
            }
            boolean hasCoreBase;
            // Exceptional case: It can have Effect Processor even without Core Base support
            if ("com.samsung.android.sdk.camera.processor.effect".equals(info.getSystemFeature())) {
                hasCoreBase = true;
            } else {
                hasCoreBase = NativeProcessor.checkCoreBaseLoaded();
            }
            // If there is No Core Base, don't add any processors otherwise Effects.
            if (hasCoreBase) {
                try {
                    // Loads and initializes the implementation by name with this class's loader; a
                    // missing class is logged below and that processor is simply left out of the
                    // map.
                    Class<? extends SCameraProcessor> clazz = (Class<? extends SCameraProcessor>)
                            Class.forName(info.getImplClassPath(), true, CameraProcessorManagerImpl.class.getClassLoader());
                    // Reads the static ProcessorType field named in the table from
                    // SCameraProcessorManager (get(null) works because the field is static); a
                    // wrong name throws NoSuchFieldException and the entry is skipped.
                    SCameraProcessorManager.ProcessorType<?> key = (SCameraProcessorManager.ProcessorType<?>) SCameraProcessorManager.class.getDeclaredField(info.getKeyFieldName()).get(null);
                    mMap.put(info.getSystemFeature(), new ProcessorInfo(key, clazz));
                } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | SecurityException e) {
                    SDKUtil.Log.e(TAG, "Unable to find implementation Class for (" + info.getSystemFeature() + ")", e);
                }
            }
        }
    }

    @Override
    protected SCameraProcessor createProcessor(String name) {
        if (mProcessorInstance != null) {
            SDKUtil.Log.v(TAG, "Processor " + mProcessorInstance + " is alread created. Close it.");
            try {
                // Close failures are swallowed so that a broken old processor never stops a new
                // one from being created.
                mProcessorInstance.close();
            } catch (Exception e) {
                // ignore
            }
            mProcessorInstance = null;
        }

        if (mMap.containsKey(name)) {
            // Converts the size set to an array in its sorted order on each call, so every
            // processor sees the same list.
            mProcessorInstance = mMap.get(name).createProcessor(mContext, mSupportedSizeSet.toArray(new Size[0]));
        }

        return mProcessorInstance;
    }

    @Override
    public List<ProcessorType<?>> getAvailableProcessorTypeList() {
        List<ProcessorType<?>> modes = new ArrayList<>();
        for (String name : mMap.keySet()) {
            modes.add(mMap.get(name).getKey());
        }
        return Collections.unmodifiableList(modes);
    }

    @Override
    public boolean isProcessorAvailable(ProcessorType<?> mode) {
        // Matches the type's name against the feature-string keys; a null mode is turned into ""
        // so it returns false instead of throwing.
        return getAvailableProcessorNameList().contains(mode == null ? "" : mode.getName());
    }

    private List<String> getAvailableProcessorNameList() {
        return Collections.unmodifiableList(new ArrayList<>(mMap.keySet()));
    }

    /**
     * Indirection so the output-size query can be backed by different implementations per API
     * level.
     */
    private interface GetOutputSizeHelperBase {
        List<Size> getOutputSizes(StreamConfigurationMap map, int format);
    }

    private static class GetOutputSizeHelperImpl23 implements GetOutputSizeHelperBase {
        public List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
            return GetOutputSizeImpl23.getOutputSizes(map, format);
        }
    }

    private static class GetOutputSizeHelperImpl21 implements GetOutputSizeHelperBase {
        public List<Size> getOutputSizes(StreamConfigurationMap map, int format) {
            return GetOutputSizeImpl21.getOutputSizes(map, format);
        }
    }

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            HELPER_IMPL = new GetOutputSizeHelperImpl23();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HELPER_IMPL = new GetOutputSizeHelperImpl21();
        } else {
            HELPER_IMPL = null;
        }
    }

    /**
     * Pairs a processor's public type key with the class that implements it.
     */
    private static class ProcessorInfo {
        private ProcessorType<?> mKey;
        private Class<? extends SCameraProcessor> mProcessorClass;

        protected ProcessorInfo(ProcessorType<? extends SCameraProcessor> key, Class<? extends SCameraProcessor> processorClass) {
            mKey = key;
            mProcessorClass = processorClass;
        }

        public ProcessorType<?> getKey() {
            return mKey;
        }

        /**
         * Needs a public constructor taking (Context, Size[]); any reflection or constructor
         * failure is logged and yields null, so callers must handle a null processor.
         */
        SCameraProcessor createProcessor(Context context, Size[] supportedSizes) {
            SCameraProcessor processor = null;
            try {
                Constructor<? extends SCameraProcessor> ctor =
                        mProcessorClass.getConstructor(Context.class, Size[].class);
                processor = ctor.newInstance(context, supportedSizes);
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Unable to create instance for " + getKey().getName(), e);
            }
            return processor;
        }
    }

    /**
     * One row of the optional-processor table: the feature string used as map key and feature
     * check, the implementation class name, and the name of the static ProcessorType field on
     * SCameraProcessorManager.
     */
    private static class OptionalInfo {
        private String mSystemFeature;
        private String mImplClassPath;
        private String mKeyFieldName;

        OptionalInfo(String systemFeature, String implClassPath, String keyFieldName) {
            mSystemFeature = systemFeature;
            mImplClassPath = implClassPath;
            mKeyFieldName = keyFieldName;
        }

        String getSystemFeature() {
            return mSystemFeature;
        }

        String getImplClassPath() {
            return mImplClassPath;
        }

        String getKeyFieldName() {
            return mKeyFieldName;
        }
    }
}
