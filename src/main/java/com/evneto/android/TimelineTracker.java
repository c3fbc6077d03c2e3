package com.evneto.android;

import android.content.Context;
import android.util.Xml;

import com.evneto.android.widgets.LogWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Timeline of one automaton run, uploaded by RestClient as an XML dump. clear starts it, markers
 * (such as "page-change" with the URL) are stamped with the milliseconds since then, and stopTimer
 * fixes its end.
 */
public class TimelineTracker {

	private static final String TAG = TimelineTracker.class.getSimpleName();

	private final List<String[]> markers = new ArrayList<String[]>();
	private long startTime = System.currentTimeMillis();
	private long stopTime = -1;
	private volatile boolean addingMarker = false;

	/**
	 * Evneto builds this in its constructor, before it has a base context, so the context is not
	 * kept.
	 */
	public TimelineTracker(Context context) {
	}

	public synchronized void clear() {
		markers.clear();
		startTime = System.currentTimeMillis();
		stopTime = -1;
	}

	public void addCustomTimeLineMarker(String type, String value) {
		addingMarker = true;
		try {
			synchronized (this) {
				markers.add(new String[] { type, String.valueOf(System.currentTimeMillis() - startTime), value });
			}
		} finally {
			addingMarker = false;
		}
	}

	/**
	 * True while a marker is being written; RestClient waits for it before reading the XML.
	 */
	public boolean isAddingMarker() {
		return addingMarker;
	}

	public synchronized void stopTimer() {
		if (stopTime < 0) {
			stopTime = System.currentTimeMillis();
		}
	}

	/**
	 * The timeline as
	 * &lt;timeline message start duration&gt;&lt;marker type time&gt;value&lt;/marker&gt;...
	 * &lt;/timeline&gt;. The duration runs to now while the timer
	 * has not been stopped.
	 */
	public synchronized String getTimelineXml(String message) {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "timeline");
			xml.attribute(null, "message", String.valueOf(message));
			xml.attribute(null, "start", String.valueOf(startTime));
			xml.attribute(null, "duration", String.valueOf((stopTime < 0 ? System.currentTimeMillis() : stopTime) - startTime));
			for (String[] marker : markers) {
				xml.startTag(null, "marker");
				xml.attribute(null, "type", String.valueOf(marker[0]));
				xml.attribute(null, "time", marker[1]);
				xml.text(String.valueOf(marker[2]));
				xml.endTag(null, "marker");
			}
			xml.endTag(null, "timeline");
			xml.endDocument();
		} catch (IOException e) {
			LogWrapper.e(TAG, "Could not write the timeline", e);
		}
		return writer.toString();
	}
}
