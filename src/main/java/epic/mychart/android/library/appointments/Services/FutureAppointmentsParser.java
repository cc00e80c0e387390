/*
 * Reads appointments from an XML pull parser one event at a time. An Appointment start tag makes a
 * new Appointment, which gets the trimmed text of each child element, and the matching end tag
 * adds it to the list. Reading stops at the end tag named by rootTag or at the end of the
 * document. The list persists between calls to parse, so appointments from earlier calls stay in
 * it.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's list of future appointments:
 * {@code <root><Appointments><Appointment><Csn/><StartDate/>...</Appointment>...</Appointments></root>}, in the order
 * the server gives them (chronological).
 */
public class FutureAppointmentsParser {
    private final List<Appointment> appointments = new ArrayList<>();

    public void parse(XmlPullParser parser, String rootTag) throws XmlPullParserException, IOException {
        Appointment appointment = null;
        String tag = null;
        // The loop starts from the parser's current event, so the caller may pass a parser that is
        // already positioned.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                if ("Appointment".equals(tag)) {
                    appointment = new Appointment();
                }
            } else if (event == XmlPullParser.END_TAG) {
                // The null check means an Appointment end tag without a matching start adds
                // nothing.
                if ("Appointment".equals(parser.getName()) && appointment != null) {
                    appointments.add(appointment);
                    appointment = null;
                } else if (rootTag.equals(parser.getName())) {
                    return;
                }
                // Clearing the tag stops whitespace after a closed child, such as the text after
                // </Csn>, from being read as that element's value.
                tag = null;
            } else if (event == XmlPullParser.TEXT && appointment != null && tag != null) {
                try {
                    appointment.readElement(tag, parser.getText().trim());
                } catch (ParseException | NumberFormatException e) {
                    // A bad date or number, for example "abc" for Radius, ends the whole parse;
                    // appointments read before it stay in the list.
                    throw new XmlPullParserException("Bad " + tag + ": " + parser.getText());
                }
            }
        }
    }

    /**
     * The list itself is returned, not a copy.
     */
    public List<Appointment> getAppointments() {
        return appointments;
    }
}
