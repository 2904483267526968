/*
 * Downloads a change log XML from the server version's download location, parses it into notes for
 * each language, and picks one note's text for the device language. fetchFeatureText drives the
 * chain: it fetches the bytes, trims them to the first '<' via OtaHashUtil.stripToXml, parses
 * them, then calls selectText. parse walks the pull-parser events and sends start and end tags to
 * handlers. Those handlers build the result in the public fields below, so the fields are shared
 * mutable state that carries over from one parse to the next.
 */
package ota;

import android.content.Context;
import android.text.TextUtils;

import ota.ChangeLogParser.ChangeLog.LocalizedNote;
import ota.version.info.ServerVersionInfo;
import app.util.LogUtil;
import app.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChangeLogParser {
    /**
     * Note being filled between a language start tag and its end tag. It is replaced at each
     * <language>.
     */
    public LocalizedNote currentNote = null;
    /**
     * Accumulates the feature lines of the current features block. It is cleared at each
     * <features> start tag.
     */
    public String featureText = "";
    /**
     * Result of parsing. It is created at <root>, and parse returns whatever it holds when the
     * document ends.
     */
    public ChangeLog changeLog = null;
    /**
     * Notes collected for the current root. It stays null until the first <root>, so addLanguage
     * drops any language element seen before that.
     */
    public List<LocalizedNote> localizedNotes = null;

    /**
     * Parsed change log. It holds one LocalizedNote per language element, and the list is attached
     * only when </root> is reached.
     */
    public static class ChangeLog {
        public List<LocalizedNote> notes;

        public static List<LocalizedNote> getNotes(ChangeLog log) {
            return log.notes;
        }

        public static List<LocalizedNote> setNotes(ChangeLog log, List<LocalizedNote> notes) {
            log.notes = notes;
            return notes;
        }

        /**
         * Language code taken from the name attribute, plus the joined feature text for that
         * language.
         */
        public static class LocalizedNote {
            public String language;
            public String text;

            public static String getLanguage(LocalizedNote note) {
                return note.language;
            }

            public static String setLanguage(LocalizedNote note, String language) {
                note.language = language;
                return language;
            }

            public static String getText(LocalizedNote note) {
                return note.text;
            }

            public static String setText(LocalizedNote note, String text) {
                note.text = text;
                return text;
            }
        }
    }

    /**
     * Returns a raw Optional so it fits the flatMap in fetchFeatureText, where the value is cast
     * back to ChangeLog.
     */
    private Optional parseStream(ByteArrayInputStream inputStream) {
        return parse(inputStream);
    }

    private String pickLocalized(Context context, ChangeLog log) {
        return selectText(context, log);
    }

    /**
     * Returns "error" when an argument or the download URL is missing. Returns "" when the
     * download yields an empty buffer or cannot be parsed. Otherwise returns the text chosen by
     * selectText, which can itself be "error".
     */
    public String fetchFeatureText(Context context, ServerVersionInfo versionInfo) {
        if (context == null || versionInfo == null) {
            LogUtil.warn("ota_OtaChangeLogHelper", () -> "requestChangeLogFeature, param invalid");
            return "error";
        }
        String baseUrl = versionInfo.getDownloadUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            LogUtil.warn("ota_OtaChangeLogHelper", () -> "requestChangeLogFeature, versionUrl is empty");
            return "error";
        }
        // No separator is inserted, so the base URL must already end with one. For example, a base
        // ending in ".../pkg/" gives ".../pkg/full/changelog.xml".
        String changeLogUrl = baseUrl + "full/changelog.xml";
        byte[] bytes = OtaVersionCheckUtil.requestStreamBytes(changeLogUrl);
        String featureText = (String) OtaHashUtil.stripToXml(bytes)
                .flatMap(stream -> parseStream(stream))
                .map(log -> pickLocalized(context, (ChangeLog) log))
                .orElse("");
        LogUtil.debug("ota_OtaChangeLogHelper", () -> "change log feature = " + featureText);
        return featureText;
    }

    // Prefers the note in the system language, falls back to en-us, otherwise "error".
    public final String selectText(Context context, ChangeLog log) {
        List<LocalizedNote> notes = ChangeLog.getNotes(log);
        if (notes == null) {
            return "error";
        }
        String systemLanguage = StringUtils.getLanguage(context);
        LogUtil.debug("ota_OtaChangeLogHelper", () -> "system language = " + systemLanguage);
        String systemMatchedText = "";
        String enUsText = "";
        boolean systemMatched = false;
        boolean enUsMatched = false;
        int noteCount = notes.size();
        // A system-language match stops the scan at once, while each en-us match overwrites the
        // last, so the last en-us note wins. Example: with system language "fr-fr", notes [en-us,
        // de-de] return the en-us text, and [en-us, fr-fr] return the fr-fr text.
        for (int i = 0; i < noteCount; i++) {
            LocalizedNote note = notes.get(i);
            if (note != null) {
                String language = LocalizedNote.getLanguage(note);
                // A note with no name attribute has a null language and never matches either
                // branch.
                if (systemLanguage.equalsIgnoreCase(language)) {
                    systemMatchedText = LocalizedNote.getText(note);
                    systemMatched = true;
                    break;
                } else if ("en-us".equalsIgnoreCase(language)) {
                    enUsText = LocalizedNote.getText(note);
                    enUsMatched = true;
                }
            }
        }
        // A matched note whose text was never set (it had no features block) has null text. It
        // therefore falls through to en-us and then to "error".
        if (systemMatched && systemMatchedText != null) {
            return systemMatchedText;
        }
        if (enUsMatched && enUsText != null) {
            return enUsText;
        }
        return "error";
    }

    /**
     * Returns empty when the parser cannot be created or the stream is malformed. Otherwise it
     * returns what changeLog holds at END_DOCUMENT, which is null, and so empty, if this instance
     * has never seen a <root> tag.
     */
    public final Optional<ChangeLog> parse(InputStream inputStream) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            if (parser == null) {
                LogUtil.warn("ota_OtaChangeLogHelper", () -> "parseChangeLogStream, parser is null");
                return Optional.empty();
            }
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                // Text and document events have no tag name, so they advance without being
                // dispatched.
                if (tag == null) {
                    eventType = parser.next();
                    continue;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    onStartTag(parser, tag);
                } else if (eventType == XmlPullParser.END_TAG) {
                    onEndTag(tag);
                }
                eventType = parser.next();
            }
            return Optional.ofNullable(changeLog);
        } catch (XmlPullParserException | IOException e) {
            LogUtil.warn("ota_OtaChangeLogHelper", () -> "parseChangeLogStream exception, msg = " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Only the root, language, features and feature start tags have effects, and other tags are
     * ignored. The handlers assume the nesting root > language > features > feature.
     */
    public final void onStartTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        switch (tag) {
            case "root":
                resetChangeLog();
                break;
            case "language":
                readLanguage(parser);
                break;
            case "features":
                clearFeatures();
                break;
            case "feature":
                readFeature(parser);
                break;
        }
    }

    /**
     * There is no case for feature, because readFeature's nextText already consumed that element
     * up to its end tag.
     */
    public final void onEndTag(String tag) {
        switch (tag) {
            case "root":
                applyLanguages();
                break;
            case "language":
                addLanguage();
                break;
            case "features":
                applyFeatures();
                break;
        }
    }

    public final void clearFeatures() {
        featureText = "";
    }

    /**
     * Copies the whole block's text into the current note when the features block closes. A second
     * features block inside the same language replaces the first.
     */
    public final void applyFeatures() {
        if (currentNote != null && featureText != null) {
            LocalizedNote.setText(currentNote, featureText);
        }
    }

    /**
     * nextText returns the element's text and leaves the parser on its end tag. Each feature is
     * appended with the platform line separator, so features "A" then "B" give "A" + sep + "B" +
     * sep.
     */
    public final void readFeature(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = parser.nextText();
        featureText = featureText + text + System.lineSeparator();
    }

    /**
     * Starts a fresh note for each language element. A null name value becomes "", and a missing
     * name attribute leaves language null.
     */
    public final void readLanguage(XmlPullParser parser) {
        currentNote = new LocalizedNote();
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if ("name".equals(name)) {
                LocalizedNote.setLanguage(currentNote, value == null ? "" : value);
            }
        }
    }

    /**
     * Runs on </language>, after applyFeatures has already set the note's text.
     */
    public final void addLanguage() {
        if (localizedNotes != null && currentNote != null) {
            localizedNotes.add(currentNote);
        }
    }

    /**
     * A root start tag discards the notes from any earlier root.
     */
    public final void resetChangeLog() {
        changeLog = new ChangeLog();
        localizedNotes = new ArrayList<>(4);
    }

    /**
     * Attaches the collected notes only at </root>; until then getNotes returns null, which
     * selectText turns into "error".
     */
    public final void applyLanguages() {
        if (changeLog != null && localizedNotes != null) {
            ChangeLog.setNotes(changeLog, localizedNotes);
        }
    }
}
