package com.samsung.android.sdk.camera.impl.filter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Range;
import android.util.Xml;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.Precondition;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraFilterManagerImpl extends SCameraFilterManager {
    private static final String TAG = "SEC_SDK/" + CameraFilterManagerImpl.class.getSimpleName();
    /**
     * Created and initialized once per manager and handed to every FilterImpl that findFilter
     * returns, so those filters depend on this manager's context staying alive.
     */
    private CameraFilterContextImpl mCameraFilterContext = null;

    private static final String AUTHORITY = "com.samsung.android.provider.filterprovider/filters";
    private static final String FILTER_AUTHORITY = "com.samsung.android.provider.filterprovider/filters/include_deleted";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Both loadFilter and findFilter query this URI, whose path asks the provider to include
     * deleted entries.
     */
    private static final Uri FILTER_URI = Uri.parse("content://" + FILTER_AUTHORITY);
    private static final String FILTER_NAME = "name";
    private static final String PACKAGE_NAME = "package_name";
    private static final String FILE_NAME = "filename";
    private static final String FILTER_TYPE = "filter_type";
    /**
     * The column order here must match the INDEX_ constants below, because rows are read by
     * position rather than by column name.
     */
    private static final String[] FILTER_PROJECTION = new String[]{FILTER_NAME, FILE_NAME,
            FILTER_TYPE, PACKAGE_NAME};
    private static final int INDEX_FILTER_NAME = 0;
    private static final int INDEX_FILE_NAME = 1;
    private static final int INDEX_FILTER_TYPE = 2;
    private static final int INDEX_PACKAGE_NAME = 3;
    /**
     * Built with a null filter context, unlike the no-effect filter that findFilter creates with
     * the manager's context.
     */
    public static FilterImpl NO_EFFECT_FILTER = new FilterImpl(null, new FilterInfoImpl("com.samsung.android.provider.filterprovider", "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://400"));
    public static final String FILTER_PACKAGE = "com.samsung.android.provider.filterprovider";
    private static final int SI_KEY_FILTER_VALUE_GS_NO_EFFECT = 400;
    /**
     * Selects how processInternalEffect behaves: MODE_INSERT appends every matching XML entry to a
     * list, while MODE_FIND returns the first entry whose package and name match.
     */
    private static final int MODE_INSERT = 1;
    private static final int MODE_FIND = 2;

    public CameraFilterManagerImpl(Context context) {
        super(context);
        // The field initializer has already set this to null by the time the constructor body
        // runs, so each manager always creates and initializes its own context.
        if (mCameraFilterContext == null)
        {
            mCameraFilterContext = new CameraFilterContextImpl();
            mCameraFilterContext.initialize();
        }
    }

    /**
     * Releases the shared context when the manager is collected; an IllegalStateException from
     * deinitialize is swallowed so super.finalize still runs.
     */
    protected void finalize() throws Throwable {
        try {
            if (mCameraFilterContext != null) {
                mCameraFilterContext.deinitialize();
            }
        } catch (IllegalStateException e) {
        } finally {
            super.finalize();
        }
    }

    public List<SCameraFilterInfo> getAvailableFilters() {
        // Each call queries the sources again and returns a read-only view of the fresh list.
        return Collections.unmodifiableList(loadFilter(null, null));
    }

    public List<SCameraFilterInfo> getAvailableFilters(String packageName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(loadFilter(packageName, null));
    }

    public List<SCameraFilterInfo> getAvailableFilters(int filterType) {
        // The type is turned into decimal text so it can be compared with the strings produced by
        // convertFilterType.
        return Collections.unmodifiableList(loadFilter(null, String.valueOf(filterType)));
    }

    public List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(loadFilter(packageName, String.valueOf(filterType)));
    }

    public SCameraFilter createFilter(SCameraFilterInfo filterInfo)
    {
        // Only the package and name are used; the type and identifier stored in filterInfo are
        // ignored, and the filter is resolved again from the sources.
        Precondition.checkNotNull(filterInfo, "filterInfo must not null");
        return findFilter(filterInfo.getPackageName(), filterInfo.getName());
    }

    public SCameraFilter createFilter(String packageName, String filterName)
    {
        Precondition.checkNotNull(packageName, "packageName must not null");
        Precondition.checkNotNull(filterName, "filterName must not null");
        // Returns null when no source has a filter with this package and name.
        return findFilter(packageName, filterName);
    }

    /**
     * @hide
     */
    private String convertFilterType(String filterType)
    {
        // Only the exact text "SINGLE" maps to the effect type; null or any other value maps to
        // the none type. The result is decimal text so callers can compare it as a string or pass
        // it to Integer.parseInt.
        if (filterType != null && filterType.equals("SINGLE")) {
            return String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT);
        }
        return String.valueOf(SCameraFilterInfo.FILTER_TYPE_NONE);
    }

    /**
     * @hide
     */
    private List<SCameraFilterInfo> loadFilter(String packageName, String filterType)
    {
        ArrayList<SCameraFilterInfo> filterList = new ArrayList<>();
        Cursor c = null;
        // The built-in entry is added only when the request allows both the provider package and
        // the effect type, so it always comes first in the list.
        if ((packageName == null || packageName.equals(FILTER_PACKAGE))
                && (filterType == null || filterType.equals(String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT)))) {
            filterList.add(new FilterInfoImpl(FILTER_PACKAGE, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://" + SI_KEY_FILTER_VALUE_GS_NO_EFFECT));
        }

        // Failures while reading or parsing the XML are printed and skipped, so provider rows are
        // still loaded.
        try {
            processInternalEffect(filterList, MODE_INSERT, packageName, null, filterType);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            c = mContext.getContentResolver().query(FILTER_URI, FILTER_PROJECTION,
                    null, null, null);
            // With no cursor, the list still holds the built-in entry and any XML entries.
            if (c == null) return filterList;

            while (c.moveToNext()) {
                String name = c.getString(INDEX_FILTER_NAME);
                // Rows with a missing or placeholder name, file name or type are skipped before
                // any filtering.
                if (name == null || name.equals("Unnamed filter")) continue;
                String fileName = c.getString(INDEX_FILE_NAME);
                if (fileName == null || fileName.equals("Unnamed filter")) continue;
                String type = c.getString(INDEX_FILTER_TYPE);
                if (type == null || type.equals("Unknown FilterType")) continue;

                type = convertFilterType(type);
                // The comparison is made after conversion, so a request for the none type matches
                // every row whose stored type is not "SINGLE".
                if (filterType == null || filterType.equals(type)) {
                    String packageInfo = c.getString(INDEX_PACKAGE_NAME);
                    if (packageInfo == null || packageInfo.isEmpty()) continue;

                    if (packageName == null || packageName.equals(packageInfo)) {
                        // The file name is expected to start with the package name plus one
                        // separator character, which is cut off to leave the identifier. With
                        // package "a.b" and file name "a.b_X", substring(4) gives "X". A row with
                        // a shorter file name has no identifier and is left out.
                        if (fileName.length() <= packageInfo.length()) continue;
                        String identifier = fileName.substring(packageInfo.length()+1);
                        // After convertFilterType the type is always decimal text, so parseInt
                        // gets a number; the identifier combines the package and the trimmed file
                        // name, separated by a comma.
                        filterList.add(new FilterInfoImpl(packageInfo, name, Integer.parseInt(type), "external://"+packageInfo+","+identifier));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return filterList;
        } finally {
            if (c != null) c.close();
        }
        return filterList;
    }

    /**
     * @hide
     */
    private SCameraFilter findFilter(String packageName, String filterName)
    {
        Cursor c = null;

        if (packageName == null || filterName == null) return null;
        // The built-in no-effect filter is matched before any source is read and is given this
        // manager's context.
        if (packageName.equals(FILTER_PACKAGE) && filterName.equals("No Effect")) {
            FilterInfoImpl filterInfo = new FilterInfoImpl(FILTER_PACKAGE, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://" + SI_KEY_FILTER_VALUE_GS_NO_EFFECT);
            return new FilterImpl(mCameraFilterContext, filterInfo);
        }
        try
        {
            // XML entries are checked before provider rows, so an XML entry with the same package
            // and name wins.
            FilterInfoImpl filterInfo = processInternalEffect(null, MODE_FIND, packageName, filterName, null);
            if (filterInfo != null) {
                return new FilterImpl(mCameraFilterContext, filterInfo);
            }
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            c = mContext.getContentResolver().query(FILTER_URI, FILTER_PROJECTION,
                    null, null, null);
            if (c == null) return null;

            while(c.moveToNext()) {
                String name = c.getString(INDEX_FILTER_NAME);
                if (name == null || name.equals("Unnamed filter")) continue;
                String fileName = c.getString(INDEX_FILE_NAME);
                if (fileName == null || fileName.equals("Unnamed filter")) continue;
                String type = c.getString(INDEX_FILTER_TYPE);
                if (type == null || type.equals("Unknown FilterType")) continue;
                type = convertFilterType(type);
                String packageInfo = c.getString(INDEX_PACKAGE_NAME);
                if (packageInfo == null || packageInfo.isEmpty()) continue;

                // A row with a file name no longer than its package name has no identifier and is
                // skipped, so the search goes on to the later rows.
                if (fileName.length() <= packageInfo.length()) continue;
                String identifier = fileName.substring(packageInfo.length()+1);
                // Unlike loadFilter, the type is not checked here; the first row whose package and
                // name both match is returned.
                if (packageName.equals(packageInfo) && filterName.equals(name))
                {
                    FilterInfoImpl filterInfo = new FilterInfoImpl(packageInfo, name,  Integer.parseInt(type), "external://"+packageInfo+","+identifier);
                    return new FilterImpl(mCameraFilterContext, filterInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading the cursor makes the lookup return null.
            return null;
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * @hide
     */
    private FilterInfoImpl processInternalEffect(ArrayList<SCameraFilterInfo> filterList, int mode,
                                                  String packageName, String filterName, String filterTypeStr)
                             throws XmlPullParserException, IOException {
        // Find mode needs both keys and insert mode needs a list to fill; otherwise nothing is
        // read.
        if (mode == MODE_FIND && (packageName == null || filterName == null)) return null;
        if (mode == MODE_INSERT && filterList == null) return null;
        String data = "";
        BufferedReader reader = null;
        String fileLocation = "/system/cameradata/preloadfilters/internal_filter.xml";

        try {
            // The whole file is read into one string before parsing. If the file is missing or
            // cannot be read, the IOException is caught, data stays empty and the method returns
            // null.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation), "UTF-8"));
            if(reader != null) {
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                data = sb.toString();
            }
        } catch (IOException e) {
            if (reader != null) reader.close();
            e.printStackTrace();
        }

        // An empty file is treated the same as a missing one.
        if (data.equals("")) return null;

        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, tag names are compared exactly as written in the file.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(data));
        parser.nextTag();

        // If the first tag is not internal_filter, an XmlPullParserException reaches the caller,
        // which prints it and goes on to the provider.
        parser.require(XmlPullParser.START_TAG, null, "internal_filter");
        // The loop stops at the root's end tag. Each filter element is consumed up to its own end
        // tag by readFilter, and any other element is consumed by skip, so the loop always resumes
        // at the root's child level.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("filter")) {
                if (mode == MODE_INSERT) {
                    FilterInfoImpl filterInfo = readFilter(parser);
                    if (filterInfo != null)
                    {
                        // A null package or type acts as a wildcard; otherwise the type is
                        // compared as decimal text, the same way provider rows are compared.
                        if ((packageName == null) || (packageName != null && packageName.equals(filterInfo.getPackageName()))) {
                            if ((filterTypeStr == null)||(filterTypeStr != null && filterTypeStr.equals(String.valueOf(filterInfo.getType())))) {
                                filterList.add(filterInfo);
                            }
                        }
                    }
                } else if(mode == MODE_FIND) {
                    FilterInfoImpl filterInfo = readFilter(parser);
                    if (filterInfo != null)
                    {
                        if ((packageName.equals(filterInfo.getPackageName())) && (filterName.equals(filterInfo.getName()))) {
                            // Returns on the first match, so the rest of the file is not parsed.
                            return filterInfo;
                        }
                    }
                }
            } else {
                skip(parser);
            }
        }
        return null;
    }

    /**
     * @hide
     */
    private FilterInfoImpl readFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Each value stays null if its child tag is absent; child tags can appear in any order.
        String packageName = null;
        String filterName = null;
        String filterType = null;
        String filterIdentifier = null;
        parser.require(XmlPullParser.START_TAG, null, "filter");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            // Starts by looking for the 'package' type tag. If found, read package
            if (tagName.equals("package")) {
                packageName = readText(parser, "package");
            } else if(tagName.equals("name")) {
                filterName = readText(parser, "name");
            } else if(tagName.equals("type")) {
                filterType = readText(parser, "type");
            } else if (tagName.equals("identifier")) {
                filterIdentifier =  readText(parser, "identifier");
            } else {
                skip(parser);
            }
        }
        // Entries without a name are dropped, and so is "Beauty" whenever NativeProcessor reports
        // that its core is not loaded.
        if((filterName==null)||(!NativeProcessor.checkCoreBaseLoaded() && filterName.equals("Beauty"))) {
            return null;
        }
        // A missing type tag becomes the none type after conversion.
        filterType = convertFilterType(filterType);
        return new FilterInfoImpl(packageName, filterName, Integer.parseInt(filterType), "internal://"+filterIdentifier);
    }

    /**
     * @hide
     */
    private String readText(XmlPullParser parser, String param) throws XmlPullParserException, IOException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, null, param);
        // An empty element returns "". After text, nextTag must land on the matching end tag; a
        // child element inside the text makes the require below throw.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, param);
        return result;
    }

    /**
     * @hide
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a start tag and consumes that element and all of its children. For
        // <a><b/></a> the depth goes 1, 2, 1, 0 and stops on a's end tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Filter object returned by createFilter; it seeds tunable parameters from its name when it is
     * constructed.
     */
    public static class FilterImpl extends SCameraFilter implements Cloneable {

        FilterImpl(CameraFilterContextImpl filterContext, FilterInfoImpl filterInfo) {
            super(filterInfo);
            mFilterContext = filterContext;
            initParameterInfo(filterInfo);
        }

        /**
         * super.clone cannot throw here because the class implements Cloneable, so the catch turns
         * that case into an AssertionError.
         */
        public FilterImpl clone() {
            try {
                FilterImpl copy = (FilterImpl) super.clone();
                mFilterParameterMap = (Hashtable<String, Number>)copy.mFilterParameterMap.clone();
                mFilterParameterInfoList = (ArrayList<FilterParameterInfo>)copy.mFilterParameterInfoList.clone();
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }

        private void initParameterInfo(FilterInfoImpl filterInfo) {
            // Parameters are defined only for the filter names listed here within the provider
            // package; any other filter gets no parameters.
            if(filterInfo.getPackageName().equals(FILTER_PACKAGE))
            {
                if(filterInfo.getName().equals("Beauty"))
                {
                    // "Beauty" accepts intensity 0 to 4. The other names accept -100 to 100, and
                    // "Highlights and Shadows" has two separate parameters. Every default is 0.
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(0, 4), 0));
                }
                else if(filterInfo.getName().equals("Brightness"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(-100, 100), 0));
                }
                else if(filterInfo.getName().equals("Contrast"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(-100, 100), 0));
                }
                else if(filterInfo.getName().equals("Saturate"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(-100, 100), 0));
                }
                else if(filterInfo.getName().equals("Temperature"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(-100, 100), 0));
                }
                else if(filterInfo.getName().equals("Tint Control"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("intensity", new Range<Integer>(-100, 100), 0));
                }
                else if(filterInfo.getName().equals("Highlights and Shadows"))
                {
                    mFilterParameterInfoList.add(new FilterParameterInfo("highlight", new Range<Integer>(-100, 100), 0));
                    mFilterParameterInfoList.add(new FilterParameterInfo("shadow", new Range<Integer>(-100, 100), 0));
                }
            }

            // Init Parameter Default
            if(mFilterParameterInfoList.size() > 0) {
                // Each default goes through setParameter, so the parameter values start filled in
                // rather than empty.
                for(FilterParameterInfo parameterInfo : mFilterParameterInfoList) {
                    setParameter(parameterInfo.mParameterName, parameterInfo.mParameterDefault);
                }
            }
        }
    }

    public static class FilterInfoImpl extends SCameraFilterInfo {
        private String mFilterIdentifier = "";

        FilterInfoImpl(String packageName, String filterName, int filterType, String filterIdentifier) {
            super(packageName, filterName, filterType);
            mFilterIdentifier = filterIdentifier;
        }

        public String getFilterIdentifier() {
           return mFilterIdentifier;
        }
    }
}
