/*
 * Answers spoken weather requests as a voice mode. processParseResults scans recognizer matches
 * for the "CurrentWeather" action and picks a location: alternative matches against known
 * locations, the normalized spoken text, or an empty string for the current position. It fetches 2
 * or 5 days of entries through a lazily created WeatherFetcher and passes them to
 * buildWeatherReply. That method yields a spoken sentence and, for general requests, an HTML grid
 * of icons, day labels and temperatures. Yes/no questions about a day go through buildDayAnswer,
 * and every displayed value passes through formatWeatherField, which switches units on
 * ActivityMain.useMetric.
 */
package com.mellano.voicerec;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

// Voice mode answering weather requests
public class WeatherModule extends VoiceMode {
    /**
     * Created on the first weather request and then reused, so one fetcher instance serves every
     * later request handled by this mode object.
     */
    WeatherFetcher xWeatherCache;

    // Permanent constructor - on instantiation, mode registers with the recognizer immediately
    public WeatherModule(ActivityMain x, RecognitionManager xRecognizer) {
        super(x, xRecognizer);

        // Used as the default command id that processParseResults passes to speakResponse when not
        // matching integer commands.
        modeIdentifier = 10027;
        // Also forms the grammar path and every response key, such as "Weather/LooksRain".
        modeName = "Weather";

        // Go ahead and register with the recognizer
        xRecognizer.registerMode(this);
    }


    // Temporary constructor - loads the mode grammar file itself
    public WeatherModule(VoiceHost x, RecognitionManager xRecognizer) {
        super(x, xRecognizer);

        modeIdentifier = 10027;
        modeName = "Weather";

        // Load mode rule grammars
        try {
            // Load mode grammar file
            String strFullPath = modeName + "/" + modeName + ".jsgf";
            // Path resolves to "Weather/Weather.jsgf"; on any exception the error is logged and
            // the mode keeps going without this grammar.
            RuleGrammar x1 = xRecognizer.loadGrammarFile(strFullPath, this);
            ruleGrammars.add(x1);
        } catch (Exception e) {
            x.logError("Failed to load grammar: " + modeName + ".jsgf");
            x.logException(e);
        }
    }

    // ****************************************************************************************************
    // ** formatWeatherField - Formats a single field of a weather entry in the configured units
    private String formatWeatherField(WeatherEntry x, String strField) {
        // Stays empty for any field name not handled below, and also for unit fields in a branch
        // that lacks them.
        String strResult = "";

        // Full weekday name parsed from the stored yyyy-MM-dd text, e.g. an entry dated on a
        // Friday gives "Friday".
        if (strField.equals("date")) {
            strResult = TextUtils2.formatDate(TextUtils2.parseDate(x.date, "yyyy-MM-dd"), "EEEE");
        } else if (strField.equals("dateshort")) {
            Date d0 = TextUtils2.parseDate(x.date, "yyyy-MM-dd");
            // Compares formatted text, so "Today" appears only when the stored date string equals
            // today's exactly; otherwise the short weekday, e.g. "Fri".
            if (TextUtils2.formatDate(new Date(), "yyyy-MM-dd").equals(x.date))
                strResult = "Today";
            else
                strResult = TextUtils2.formatDate(d0, "EEE");
        } else if (ActivityMain.useMetric) {
            // Temperatures carry a bare "C" or "F" suffix; callers strip it or turn it into "
            // degrees" with String.replace.
            if (strField.equals("temp"))
                strResult = x.tempC + "C";
            else if (strField.equals("tempMax"))
                strResult = x.tempMaxC + "C";
            else if (strField.equals("tempMin"))
                strResult = x.tempMinC + "C";
            else if (strField.equals("windspeed"))
                strResult = x.windSpeedKmph;
            else if (strField.equals("precip"))
                strResult = x.precipitation + " mils";
            else if (strField.equals("visibility"))
                strResult = x.visibility + " kilometres";
        } else {
            if (strField.equals("temp"))
                strResult = x.tempF + "F";
            else if (strField.equals("tempMax"))
                strResult = x.tempMaxF + "F";
            else if (strField.equals("tempMin"))
                strResult = x.tempMinF + "F";
            else if (strField.equals("windspeed"))
                strResult = x.windSpeedMiles;
            else if (strField.equals("precip"))
                strResult = x.precipitation + " mils";
            else if (strField.equals("visibility")) {
                // Kept as the answer when the stored visibility does not parse as a float.
                strResult = "unknown";
                try {
                    // Stored visibility is in kilometres; multiplying by 0.625 and truncating
                    // turns "10" into 6.25 and then 6, giving "6 miles".
                    int intMiles = (int) (Float.parseFloat(x.visibility) * 0.625f);
                    strResult = Integer.toString(intMiles) + " miles";
                } catch (Exception e) {
                }
            }
        }

        return strResult;
    }

    // ****************************************************************************************************
    // ** buildDayAnswer - Answers a yes/no weather question for the requested day
    private String buildDayAnswer(ArrayList pvWeather, String strQuestion, String location,
                                  String strDay, String strNight) {
        // Sort out day/night
        String strDate = "";
        Date dateDay = new Date();
        // An empty day counts as today. "tonight" keeps its own wording for &day and forces the
        // night flag, which later selects the minimum temperature. Any other value is parsed as a
        // Date.getDay number, and non-digit text throws NumberFormatException.
        if (strDay.equals("today") || strDay.equals("tonight") || strDay.equals("")) {
            strDate = TextUtils2.formatDate(new Date(), "yyyy-MM-dd");
            if (strDay.equals("tonight"))
                strNight = "true";
            else
                strDay = "today";
        } else if (strDay.equals("tomorrow")) {
            // Date.setDate normalizes overflow, so the last day of a month rolls into the first of
            // the next.
            dateDay.setDate(dateDay.getDate() + 1);
            strDate = TextUtils2.formatDate(dateDay, "yyyy-MM-dd");
            strDay = "tomorrow";
            // strNight is a local copy; setting it here only affects this answer.
            if (strNight.equals("true"))
                strDay += " night";
        } else {
            // Work out what day - parameter is sent as the result of 'new Date().getDay()'
            int intDay = Integer.parseInt(strDay);
            // When no day in the next seven matches, strDate stays "" and no entry matches below,
            // so the "no data" response is used and this label is never shown.
            strDay = "today"; // Used when no day in the coming week matches
            Date d0 = new Date();
            // Checks today and the six following days; e.g. on a Wednesday (3) a request for 5
            // matches at ii = 2 and gives "on Friday", while a request for today's own number
            // matches at ii = 0.
            for (int ii = 0; ii < 7; ii++) {
                if (d0.getDay() == intDay) {
                    dateDay = d0;
                    strDate = TextUtils2.formatDate(dateDay, "yyyy-MM-dd");
                    strDay = "on " + TextUtils2.formatDate(dateDay, "EEEE");
                    if (strNight.equals("true"))
                        strDay += " night";
                    break;
                }
                d0.setDate(d0.getDate() + 1);
            }
        }

        // Get the single weather entry
        WeatherEntry weDay = null;
        // Only daily "weather" entries are searched, and the first one whose date text equals
        // strDate is taken.
        for (Iterator i = pvWeather.iterator(); i.hasNext(); ) {
            WeatherEntry x = (WeatherEntry) i.next();
            if (x.type.equals("weather") && x.date.equals(strDate)) {
                weDay = x;
                break;
            }
        }

        // Check for valid day data
        String strQuestionResult = "";
        // Without an entry for the date, a fixed reply from the mode's main response list is used
        // whatever the question.
        if (weDay == null) {
            strQuestionResult = getResponse(modeName + "/" + modeName, 2);
        } else if (strQuestion.equals("rain")) {
            // Unparseable precipitation leaves 0, which counts as no rain; e.g. "5.0" reaches the
            // threshold and "4.9" does not.
            float p = 0f;
            try {
                p = Float.parseFloat(weDay.precipitation);
            } catch (Exception e) {
            }
            // A precipitation of 5 or more counts as rain
            if (p >= 5)
                strQuestionResult = getResponse(modeName + "/LooksRain", -1);
            else
                strQuestionResult = getResponse(modeName + "/NoRain", -1);
        } else if (strQuestion.equals("sunny")) {
            // Case-sensitive check on "unny", so both "Sunny" and "Partly sunny" count as sunny.
            if (weDay.description.contains("unny"))
                strQuestionResult = getResponse(modeName + "/LooksSunny", -1);
            else
                strQuestionResult = getResponse(modeName + "/NoSun", -1);
        } else if (strQuestion.equals("snow")) {
            // Case-sensitive on lowercase "snow", e.g. "Light snow" matches.
            if (weDay.description.contains("snow"))
                strQuestionResult = getResponse(modeName + "/LooksSnow", -1);
            else
                strQuestionResult = getResponse(modeName + "/NoSnow", -1);
        } else if (strQuestion.equals("cold")) {
            // Always reads the Fahrenheit fields whatever the unit setting, using the minimum at
            // night and the maximum by day. A parse failure leaves 0, which counts as cold.
            float temp = 0f;
            try {
                if (strNight.equals("true"))
                    temp = Float.parseFloat(weDay.tempMinF);
                else
                    temp = Float.parseFloat(weDay.tempMaxF);
            } catch (Exception e) {
            }
            if (temp < 40)
                strQuestionResult = getResponse(modeName + "/LooksCold", -1);
            else
                strQuestionResult = getResponse(modeName + "/NotCold", -1);
        } else if (strQuestion.equals("hot")) {
            float temp = 0f;
            try {
                if (strNight.equals("true"))
                    temp = Float.parseFloat(weDay.tempMinF);
                else
                    temp = Float.parseFloat(weDay.tempMaxF);
            } catch (Exception e) {
            }
            // Strictly above 90, so a reading of exactly 90 gives the NotHot reply.
            if (temp > 90)
                strQuestionResult = getResponse(modeName + "/LooksHot", -1);
            else
                strQuestionResult = getResponse(modeName + "/NotHot", -1);
        }

        // The response text's &day placeholder becomes the phrase built above, e.g. "tomorrow
        // night". An unrecognized question leaves the answer empty.
        StringBuffer strResponse = new StringBuffer();
        strResponse.append(strQuestionResult.replace("&day", strDay));

        return strResponse.toString();
    }

    // ****************************************************************************************************
    // ** buildWeatherReply -
    // Result[0] is verbal response for TTS, Result[1] is HTML output for viewing pane
    // (null when a single question is answered)
    private String[] buildWeatherReply(ArrayList pvWeather, RuleParse x, String xUnparsedCommand) {
        // Index 1 stays null when a single function question is answered, which tells the caller
        // not to show the weather screen.
        String[] arrReply = new String[2];

        StringBuffer strResponse = new StringBuffer();
        StringBuffer strDisplay = new StringBuffer();
        StringBuffer strHTML = new StringBuffer();

        // All tag values are compared with equals further down, so each must be non-null.
        String strForecast = (String) parser.getTagValue("forecast", x);
        String strFunction = (String) parser.getTagValue("function", x);
        String strFunctionDesc = (String) parser.getTagValue("functionDesc", x);
        String strInLocation = "";
        String strQuestion = (String) parser.getTagValue("question", x);

        String strDay = (String) parser.getTagValue("day", x);
        String strNight = (String) parser.getTagValue("night", x);

        // Get location for screen header from first weather entry
        WeatherEntry xLocation = (WeatherEntry) pvWeather.get(0);
        String strLocation = xLocation.location;
        // A location of just ", " is replaced by the spoken command text.
        if (strLocation.equals(", "))
            strLocation = xUnparsedCommand;
        // Query types other than City and Zipcode use the device locality, which may be "".
        if (!xLocation.queryType.equals("City") && !xLocation.queryType.equals("Zipcode"))
            strLocation = getDeviceLocality();

        // For postcode lookups, take the locality from the geocoder
        if (xLocation.queryType.equals("Zipcode")) {
            // For postcodes the geocoded locality of the spoken text wins; a null address or
            // locality keeps the earlier value.
            Address a0 = CityGridAccessor.getLocationForCity(xUnparsedCommand);
            if (a0 != null && a0.getLocality() != null) {
                strLocation = a0.getLocality();
            }
        }

        // Drop everything after the first comma
        int j = strLocation.indexOf(",");
        // Keeps the text before the first comma, e.g. "Leeds, United Kingdom" becomes "Leeds"; a
        // comma at index 0 is left in place.
        if (j > 0)
            strLocation = strLocation.substring(0, j);

        if (!strLocation.equals(""))
            strInLocation = " for " + strLocation;

        // Run through weather entries to form answer
        if (strFunction.equals("")) {
            // Non-empty only in the wide six-column layout, where it pads each label and
            // temperature cell.
            String strSpacer = "";
            boolean isFirstForecast = true;
            // The default grid is one row of three cells, so any entries past the third are not
            // shown unless exactly six are present.
            int intRows = 1;
            int intCols = 3;
            // Width of the display view in pixels decides the six-entry layout below.
            int intWidth = parent.displayView.getWidth();
            strDisplay.append("<html><body><table style=\"color:white;\"><tr>");

            // Six entries give one row of six on views wider than 900 pixels and two rows of three
            // otherwise.
            if (pvWeather.size() == 6) {
                if (intWidth > 900) {
                    intCols = 6;
                    intRows = 1;
                    strSpacer = "&nbsp;";
                } else {
                    intRows = 2;
                    intCols = 3;
                }
            }

            // Cell index is i0 * intCols + i; e.g. in the two-row layout, row 1, column 0 reads
            // entry 3.
            for (int i0 = 0; i0 < intRows; i0++) {
                for (int i = 0; i < intCols; i++) {
                    // Check we dont overflow pvWeather
                    if ((i0 * intCols) + i >= pvWeather.size())
                        break;

                    // Get individual entry
                    WeatherEntry x1 = (WeatherEntry) pvWeather.get(i0 * intCols + i);

                    // Current weather
                    if ((x1.type != null) && (x1.type.equals("current_condition"))) {
                        // A question is answered once for each current-condition entry reached.
                        // The location passed here is not used by buildDayAnswer.
                        if (!strQuestion.equals("")) {
                            strResponse.append(buildDayAnswer(pvWeather, strQuestion, xUnparsedCommand, strDay, strNight));
                        } else if (strForecast.equals("")) {
                            // Only a plain current-conditions request speaks this summary; a
                            // forecast request instead speaks the per-day lines below.
                            strResponse.append("The current conditions" + strInLocation + " at " + x1.localObservationTime
                                    + " are " + x1.description.toLowerCase());
                            // Turns "12C" or "54F" into "12 degrees" or "54 degrees".
                            strResponse.append(" with a temperature of "
                                    + formatWeatherField(x1, "temp").replace("C", " degrees").replace("F", " degrees"));
                            strResponse.append(" and humidity of " + x1.humidity + " percent.");
                            // The calm check reads the km/h field in both unit systems.
                            if (x1.windSpeedKmph.equals("0"))
                                strResponse.append(" Wind is calm");
                            else
                                strResponse.append(" Wind is from the " + compassToWords(x1.windDirection) + " at "
                                        + formatWeatherField(x1, "windspeed"));
                            strResponse.append(". ");
                        }

                        // Icon
                        String iconURL = x1.iconUrl;
                        // Keeps only the file name after the last slash, so the HTML refers to the
                        // icon by that name alone.
                        int intSlash = iconURL.lastIndexOf("/");
                        if (intSlash > 0)
                            iconURL = iconURL.substring(intSlash + 1);
                        strHTML.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<img src=\"" + iconURL + "\">");
                        // Forecast
                    } else if ((x1.type != null) && (x1.type.equals("weather"))) {
                        // Forecast sentences are spoken only when the forecast tag is "true"; the
                        // opening phrase is added once, before the first forecast entry.
                        if (strForecast.equals("true")) {
                            if (isFirstForecast) {
                                isFirstForecast = false;
                                strResponse.append("The forecast " + strInLocation + " for ");
                            }
                            strResponse.append(formatWeatherField(x1, "date") + " is " + x1.description.toLowerCase());
                            // Unit letters are stripped, so a day reads as "with a low of 3 and a
                            // high of 9".
                            strResponse.append(" with a low of " + formatWeatherField(x1, "tempMin").replace("C", "").replace("F", ""));
                            strResponse.append(" and a high of " + formatWeatherField(x1, "tempMax").replace("C", "").replace("F", ""));
                            if (x1.windSpeedKmph.equals("0"))
                                strResponse.append(". Wind should be calm");
                            else
                                strResponse.append(". Wind should be from the " + compassToWords(x1.forecastWindDirection) + " at "
                                        + formatWeatherField(x1, "windspeed"));
                            strResponse.append(". ");
                        }

                        // Icon
                        String iconURL = x1.iconUrl;
                        int intSlash = iconURL.lastIndexOf("/");
                        if (intSlash > 0)
                            iconURL = iconURL.substring(intSlash + 1);
                        strHTML.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<img src=\"" + iconURL + "\">");
                    }
                } // End i loop

                // Print out row of day labels
                strHTML.append("<br>");
                // The second line of each row labels cells "Now" for current conditions and
                // "Today" or a short weekday for forecasts; forecast cells get the spacer twice.
                for (int i = 0; i < intCols; i++) {
                    // Check we dont overflow pvWeather
                    if ((i0 * intCols) + i >= pvWeather.size())
                        break;

                    // Get individual entry
                    WeatherEntry x1 = (WeatherEntry) pvWeather.get(i0 * intCols + i);
                    // Unlike the icon loop, type is read here without a null check.
                    if (x1.type.equals("current_condition"))
                        strHTML.append(strSpacer + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Now&nbsp;&nbsp;");
                    else if (x1.type.equals("weather"))
                        strHTML.append(strSpacer + strSpacer + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + formatWeatherField(x1, "dateshort") + "&nbsp;&nbsp;&nbsp;&nbsp;");
                }

                // Print out row of temperatures last
                strHTML.append("<br>");
                // The third line shows the current temperature with its unit and each forecast as
                // a range, e.g. "3-9C".
                for (int i = 0; i < intCols; i++) {
                    // Check we dont overflow pvWeather
                    if ((i0 * intCols) + i >= pvWeather.size())
                        break;

                    // Get individual entry
                    WeatherEntry x1 = (WeatherEntry) pvWeather.get(i0 * intCols + i);
                    if (x1.type.equals("current_condition"))
                        strHTML.append(strSpacer + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + formatWeatherField(x1, "temp") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    else if (x1.type.equals("weather"))
                        strHTML.append(strSpacer + strSpacer + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + formatWeatherField(x1, "tempMin").replace("C", "").replace("F", "") + "-" + formatWeatherField(x1, "tempMax") + "  ");
                }

                // Rows are separated by a blank line, with none after the last row.
                if (i0 < intRows - 1)
                    strHTML.append("<br><br>");
            }

            // HTML is only produced for general requests; function questions leave index 1 null.
            arrReply[1] = strHTML.toString();
        }
        // Answer specific question
        else {
            // Prepare location for voice
            if (!strLocation.equals(""))
                strInLocation = "in " + strLocation;

            // Sort out responses for speech
            String strAnswer = getResponse(modeName + "/CurrentWeather", 1).replace(
                    "&inLocation", strInLocation).replace("&function",
                    strFunctionDesc);
            // Text from the CurrentWeather response list has &inLocation, &function and &value
            // placeholders; each recognized function fills &value from the first entry, and an
            // unknown function leaves &value unreplaced.
            if (strFunction.equals("temp"))
                strAnswer = strAnswer.replace("&value", "is " + formatWeatherField(xLocation, "temp")
                        .replace("C", " degrees").replace("F", " degrees"));
            // Built for every function question, but only used when the function is "wind".
            String strWind = "calm";
            if (!xLocation.windSpeedKmph.equals("0"))
                strWind = "from the " + compassToWords(xLocation.windDirection) + " at "
                        + formatWeatherField(xLocation, "windspeed");
            if (strFunction.equals("wind"))
                strAnswer = strAnswer.replace("&value", "is " + strWind);
            if (strFunction.equals("humidity"))
                strAnswer = strAnswer.replace("&value", "is " + xLocation.humidity + " percent.");
            if (strFunction.equals("pressure"))
                strAnswer = strAnswer.replace("&value", "is " + xLocation.pressure + " millibars");
            if (strFunction.equals("sky"))
                strAnswer = strAnswer.replace("&value", "are " + xLocation.description.toLowerCase());
            if (strFunction.equals("precip"))
                strAnswer = strAnswer.replace("&value", "is " + formatWeatherField(xLocation, "precip"));
            if (strFunction.equals("visibility"))
                strAnswer = strAnswer.replace("&value", "is " + formatWeatherField(xLocation, "visibility"));
            strResponse.append(strAnswer);
        }

        // The spoken text is always set, though it can be empty when nothing matched.
        arrReply[0] = strResponse.toString();

        return arrReply;
    }

    // ****************************************************************************************************
    // ** getDeviceLocality - Locality of the device's current position, or "" if unknown
    public String getDeviceLocality() {
        // No last known location gives "".
        Location g0 = TextUtils2.getLastLocation(parent);
        if (g0 != null) {
            Geocoder g1 = new Geocoder(parent, Locale.getDefault());
            try {
                // Reverse geocodes to at most one address. A network or service failure is caught
                // below and also ends in "".
                List<Address> a0 = g1.getFromLocation(g0.getLatitude(), g0.getLongitude(), 1);
                if (a0.size() > 0) {
                    Address a1 = a0.get(0);
                    if (a1.getLocality() != null)
                        return a1.getLocality();
                }
            } catch (Exception e) {
                this.println(e.getMessage());
                this.println("Failed to get address from Geocoder for location in Weather module");
            }

        }
        return "";
    }

    // ****************************************************************************************************
    // ** compassToWords - Spells out a compass abbreviation such as "NNE"
    public String compassToWords(String xDirection) {
        // Each letter becomes a word separated by spaces, e.g. "NNE" gives "north north east".
        // Other characters add nothing but still add their space, and empty input gives "".
        StringBuffer ss0 = new StringBuffer();
        for (int ii = 0; ii < xDirection.length(); ii++) {
            char c0 = xDirection.charAt(ii);
            if (ii > 0)
                ss0.append(" ");
            if (c0 == 'N')
                ss0.append("north");
            if (c0 == 'S')
                ss0.append("south");
            if (c0 == 'E')
                ss0.append("east");
            if (c0 == 'W')
                ss0.append("west");
        }

        return ss0.toString();
    }

    // ****************************************************************************************************
    // ** normalizeLocation - Adds commas before region codes and joins spoken digits
    public String normalizeLocation(String s) {
        // regionNames and regionCodes are parallel arrays read by the same index. Each lowercase
        // name found in the text is replaced by a comma plus the code at that index, so matching
        // is case-sensitive against lowercase input.
        String[] strOrig = TextUtils2.regionNames;
        int ii = 0;
        String strNew = s;
        for (String s1 : strOrig) {
            strNew = strNew.replace(s1.toLowerCase(), "," + TextUtils2.regionCodes[ii]);
            ii++;
        }

        // See if every word is a number, e.g. a spoken postcode
        boolean isNumber = true;
        // Spoken digits such as "9 0 2 1 0" all parse, so they are joined into "90210"; any
        // non-numeric word keeps the spaces. Empty text has no tokens and comes back unchanged.
        StringTokenizer st0 = new StringTokenizer(strNew, " ");
        while (st0.hasMoreTokens()) {
            try {
                Integer.parseInt(st0.nextToken());
            } catch (Exception e) {
                isNumber = false;
                break;
            }
        }

        // If it is only numbers, strip the spaces between them
        if (isNumber)
            strNew = strNew.replace(" ", "");

        return strNew;
    }

    /**
     * Returns false only when integer commands were being matched and nothing was handled;
     * otherwise it speaks any pending message and returns true.
     */
    @Override
    public boolean processParseResults(String x, Vector xMatches, boolean isIntegerCommandID) {
        // Set command id to mode id - if its a command it will be -1
        int intCommandID = modeIdentifier;
        // -1 marks "nothing handled yet" so the final check can report no match for integer
        // command matching.
        if (isIntegerCommandID)
            intCommandID = -1;

        // Spoken at the end if no match produces another message.
        String displaySTR = "I'm sorry can you say that again?";
        RuleParse rp = null;
        // Every match is tried in order. Matches from other modes' rules are skipped, and actions
        // other than CurrentWeather fall through to the next match.
        for (Object xMatchX : xMatches) {
            rp = (RuleParse) xMatchX;

            // Is in our rule collection
            if (!checkRuleParse(rp))
                continue;

            String action = (String) parser.getTagValue("action", rp);
            String strResponseID = (String) parser.getTagValue("responseID", rp);

            if (action.equals("CurrentWeather")) {
                // Check internet is available
                if (!parent.isNetworkAvailable()) {
                    // The no-network reply ends the scan at once with its own command id.
                    intCommandID = 10000;
                    displaySTR = getResponse("General/NoNetwork", 0);
                    break;
                }

                String strWeatherLocation = (String) parser.getTagValue("weatherLocation", rp);
                String strExtendedForecast = (String) parser.getTagValue("extendedForecast", rp);
                String strFunction = (String) parser.getTagValue("function", rp);
                String strQuestion = (String) parser.getTagValue("question", rp);

                // Set up weather cache if necessary
                if (xWeatherCache == null)
                    xWeatherCache = new WeatherFetcher(parent);

                // Extended forecast covers five days instead of two
                String numDays = "2";
                // The day count is passed to the fetcher as text: "5" for an extended forecast,
                // "2" otherwise.
                if (strExtendedForecast.equals("true"))
                    numDays = "5";

                // Look up the spoken location, or the current one if none was given
                if (!strWeatherLocation.equals("")) {
                    // Do we have a city we can actually lookup?
                    ArrayList<String[]> x0 = getOtherMatches(x, strWeatherLocation, parent.knownLocations);
                    if (x0.size() != 0) {
                        ArrayList<WeatherEntry> pvWeather = null;
                        // The first candidate that returns data wins. Its location is overwritten
                        // in place with the normalized form.
                        for (String[] sa : x0) {
                            sa[1] = normalizeLocation(sa[1]);
                            pvWeather = xWeatherCache.getWeather(numDays, sa[1]);
                            if (pvWeather != null) {
                                String[] arrResponse = buildWeatherReply(pvWeather, rp, sa[1]);
                                String strTTS = arrResponse[0];
                                String strCommand = sa[0];
                                // Only plain display requests are logged to history; questions and
                                // function queries are not.
                                if (strQuestion.equals("") && strFunction.equals(""))
                                    logHistory("display the weather in " + sa[1], strCommand);
                                parent.displayMessage(strCommand, 1);

                                // Show weather screen
                                if (arrResponse[1] != null) {
                                    // With a weather screen the speech uses id 0 and the HTML is
                                    // shown as message type 9; a question-only answer is spoken
                                    // with id 10000.
                                    parent.speakResponse(strTTS, 0);
                                    parent.displayMessage(arrResponse[1], 9);
                                } else {
                                    parent.speakResponse(strTTS, 10000);
                                }
                                // Returning here skips the grammar reset and parser release at the
                                // end of the method.
                                return true;
                            }
                        }
                    } else {
                        // Join spoken digits of a postcode before the lookup
                        strWeatherLocation = normalizeLocation(strWeatherLocation);

                        // No alternative matches, so try the spoken location directly
                        ArrayList<WeatherEntry> pvWeather = xWeatherCache.getWeather(numDays, strWeatherLocation);
                        // Same reply path as the candidate loop, but the full spoken command is
                        // shown as the command.
                        if (pvWeather != null) {
                            String[] arrResponse = buildWeatherReply(pvWeather, rp, strWeatherLocation);
                            String strTTS = arrResponse[0];
                            String strCommand = x;
                            if (strQuestion.equals("") && strFunction.equals(""))
                                logHistory("display the weather in " + strWeatherLocation, strCommand);
                            parent.displayMessage(strCommand, 1);

                            // Show weather screen
                            if (arrResponse[1] != null) {
                                parent.speakResponse(strTTS, 0);
                                parent.displayMessage(arrResponse[1], 9);
                            } else {
                                parent.speakResponse(strTTS, 10000);
                            }
                            return true;
                        }
                    }

                    // Notify location could not be found
                    displaySTR = getResponse(modeName + "/" + strResponseID, 0);
                    // The failure message names the location as spoken or normalized. The loop
                    // does not break, so a later match can still replace this message.
                    displaySTR += " for " + strWeatherLocation;
                    // Id 0 replaces the mode id for the failure message spoken at the end.
                    intCommandID = 0;
                }
                // Get weather for default (i.e. current location)
                else {
                    // An empty location string is passed for a request that named no place.
                    ArrayList<WeatherEntry> pvWeather = xWeatherCache.getWeather(numDays, strWeatherLocation);
                    if (pvWeather == null) {
                        displaySTR = getResponse(modeName + "/" + strResponseID, 0);
                        // The failure message names the device locality only when one is found.
                        String strLocation = getDeviceLocality();
                        if (!strLocation.equals(""))
                            displaySTR += " for " + strLocation;
                        intCommandID = 0;
                    } else {
                        String[] arrResponse = buildWeatherReply(pvWeather, rp, strWeatherLocation);
                        String strTTS = arrResponse[0];
                        String strCommand = x;
                        if (strQuestion.equals("") && strFunction.equals(""))
                            logHistory("display the weather", strCommand);
                        parent.displayMessage(strCommand, 1);

                        // Show weather screen
                        if (arrResponse[1] != null) {
                            parent.speakResponse(strTTS, 0);
                            parent.displayMessage(arrResponse[1], 9);
                        } else {
                            parent.speakResponse(strTTS, 10000);
                        }
                        // Cleared so nothing more is spoken at the end, since the reply was
                        // already spoken above.
                        displaySTR = "";
                        intCommandID = 0;
                    }
                }
            }
        }

        // Delete dynamic grammars and parsers to conserve memory
        resetGrammars();
        // Dynamic grammars are dropped and the parser released before the final message is spoken.
        parser.releaseMode(this, null);

        // Display result
        if (isIntegerCommandID && (intCommandID == -1))
            return false; // Nothing was handled while matching commands
        else {
            // Show the pending response
            if (!"".equals(""))
                parent.displayMessage("", 1);
            // Speaks whatever message remains: the apology, no-network or not-found text with its
            // command id.
            if (!displaySTR.equals(""))
                parent.speakResponse(displaySTR, intCommandID);
        }

        // Also reached when integer commands were matched but a weather request set a new command
        // id.
        return true;
    }

    /**
     * Adds nothing beyond the base class reset.
     */
    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
    }
}
