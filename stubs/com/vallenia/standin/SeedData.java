// Seed data for the Vallenia REST server stand-in (ValleniaStandInServer): the listener and connection
// catalogues, the time zones, and what each kind of device starts with and accepts.
package com.vallenia.standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SeedData {
    private SeedData() { }

    static final class ListenerType {
        final int id; final String name, displayName, agent, image, verbose;
        ListenerType(int id, String name, String displayName, String agent, String verbose) {
            this.id = id; this.name = name; this.displayName = displayName; this.agent = agent;
            this.image = "listener_" + displayName.toLowerCase(Locale.ROOT) + ".png"; this.verbose = verbose;
        }
    }

    /**
     * MainActivity picks the base listeners by name ("Vallenia for SMS", "Slack", "Alexa") and the
     * user's by customListenerName ("Vallenia for SMS+", "ANDROIDWEAR", ...), which
     * defaults to the name here. LoginActivity registers the device with listenerId 100.
     */
    static final List<ListenerType> LISTENERS = Arrays.asList(
            new ListenerType(100, "Vallenia for Android", "Android", "ANDROID", "Talk to your items from this phone"),
            new ListenerType(101, "Vallenia for SMS+", "SMS", "NONE", "Text commands to Vallenia"),
            new ListenerType(102, "Vallenia for ANDROIDWEAR", "Watch", "NONE", "Control your items from your watch"),
            new ListenerType(103, "Vallenia for Alexa", "Alexa", "NONE", "Control your items through Alexa"),
            new ListenerType(104, "Vallenia for Google Home", "GHome", "NONE", "Control your items through Google Home"),
            new ListenerType(105, "Vallenia for Slack", "Slack", "NONE", "Send commands from a Slack channel"));

    /** Catalogue entries listed as not yet enabled (the app shows them as "Coming Soon"). */
    static final List<Integer> COMING_SOON = Arrays.asList(104);

    static final class Catalogue {
        final int id; final String name, category, image; final String[][] devices;
        Catalogue(int id, String name, String category, String image, String... devices) {
            this.id = id; this.name = name; this.category = category; this.image = image;
            this.devices = new String[devices.length][];
            for (int i = 0; i < devices.length; i++) this.devices[i] = devices[i].split("\\|");
        }
    }

    /**
     * Each entry lists the devices ("name|imageShortName") a new connection of it brings. The image
     * names carry the substrings the app branches on; a bulb whose image contains "color" also
     * takes color commands.
     */
    static final List<Catalogue> CONNECTIONS = Arrays.asList(
            new Catalogue(1024, "Smart Lighting", "Lighting", "lighting.png",
                    "Living Room Lamp|smartbulb_color.png", "Porch Light|smartbulb.png"),
            new Catalogue(1030, "Plugs and Switches", "Switches", "switches.png",
                    "Coffee Maker|smartplug.png", "Hall Switch|smartswitch.png"),
            new Catalogue(1032, "Irrigation", "Irrigation", "irrigation.png",
                    "Sprinkler Controller|sprinklerdevice.png", "Front Lawn|sprinklernozzel.png",
                    "Morning Schedule|sprinklerschedrun.png"),
            new Catalogue(1040, "Door Locks", "Security", "locks.png", "Front Door|smartlock.png"),
            new Catalogue(1042, "Garage Doors", "Security", "garagedoors.png", "Garage Door|garage.png"),
            new Catalogue(1044, "Climate", "Climate", "climate.png",
                    "Hallway Thermostat|thermsmart.png", "Kitchen Smoke Alarm|smoke.png"),
            new Catalogue(1046, "Weather Station", "Weather", "weatherstation.png", "Backyard Weather|weatherObject.png"),
            new Catalogue(1048, "Connected Car", "Automotive", "automotive.png", "Family Car|car.png", "Work Van|Untitled-30.png"));

    private static final List<String> CATEGORIES = Arrays.asList("Lighting", "Switches", "Irrigation", "Security", "Climate", "Weather", "Automotive");

    static int categoryId(String category) {
        return CATEGORIES.indexOf(category) + 1;
    }

    static final String[][] TIME_ZONES = {
            {"US/Eastern", "Eastern Time"}, {"US/Central", "Central Time"}, {"US/Mountain", "Mountain Time"},
            {"US/Pacific", "Pacific Time"}, {"US/Alaska", "Alaska Time"}, {"US/Hawaii", "Hawaii Time"},
            {"Europe/London", "London"}, {"Europe/Paris", "Paris"}, {"Europe/Berlin", "Berlin"},
            {"Asia/Tokyo", "Tokyo"}, {"Australia/Sydney", "Sydney"}, {"UTC", "Coordinated Universal Time"}};

    static boolean isTimeZone(String id) {
        for (String[] tz : TIME_ZONES) if (tz[0].equals(id)) return true;
        return false;
    }

    static final List<String> COLORS = Arrays.asList("white", "orange", "blue", "yellow", "green", "red", "pink");
    /** Thermostat modes as sent ("mode heat cool") and as stored (ThermSmartViewHolder compares "heat-cool"). */
    static final Map<String, String> MODES = new LinkedHashMap<>();
    static {
        MODES.put("heat", "heat");
        MODES.put("cool", "cool");
        MODES.put("heat cool", "heat-cool");
        MODES.put("off", "off");
    }
    static final int DEFAULT_RUN_MINUTES = 10;

    /** Device kind from its image name, tested in the app's order (Vallenia.generateItemListWithStates). */
    static String kind(String image) {
        if (image.contains("smartbulb")) return "bulb";
        if (image.contains("smartplug") || image.contains("smartswitch")) return "plug";
        if (image.contains("garage")) return "garage";
        if (image.contains("smartlock")) return "lock";
        if (image.contains("Untitled-30") || image.contains("car.png")) return "car";
        if (image.contains("weatherObject")) return "weather";
        if (image.contains("thermsmart")) return "thermostat";
        if (image.contains("smoke")) return "smoke";
        if (image.contains("sprinkler")) return "sprinkler";
        return "other";
    }

    static List<String> commands(String kind, String image) {
        switch (kind) {
            case "bulb": return image.contains("color")
                    ? list("on", "off", "brightness", "color", "state") : list("on", "off", "brightness", "state");
            case "plug": return list("on", "off", "state");
            case "lock": return list("lock door", "unlock door", "state");
            case "garage": return list("open", "close", "state");
            case "thermostat": return list("temperature", "mode", "set degrees");
            case "weather": return list("weather");
            case "car": return list("location");
            case "sprinkler": return list("run", "stop", "state");
            default: return list("state");
        }
    }

    /** Starting attributes, under the keys the fragments read from the "json" of a state reply. */
    static JsonObject attributes(String kind) {
        switch (kind) {
            case "bulb": return ValleniaStandInServer.obj("state", "off", "brightness", 100, "color", "white");
            case "lock": return ValleniaStandInServer.obj("state", "locked", "battery", 0.85);
            case "garage": return ValleniaStandInServer.obj("state", "closed", "displayStateSince", now());
            case "thermostat": return ValleniaStandInServer.obj("currenttemp", 70, "settemp", 72, "mode", "heat");
            case "smoke": return ValleniaStandInServer.obj("smoke_alarm_state", "ok", "co_alarm_state", "ok", "battery_health", "ok");
            case "weather": return ValleniaStandInServer.obj("temperatureIn", "21.5", "temperatureOut", "14.0",
                    "humidity", "45", "pressure", "1013", "co2", "610", "rain", "0.2", "wind", "12 km/h");
            case "car": return ValleniaStandInServer.obj("street", "12 Elm Street", "city", "Springfield", "state", "MA",
                    "fuel", 64, "hard_brakes", 1, "hard_accels", 2, "minutes_of_70", 12, "minutes_of_75", 5,
                    "minutes_of_80", 0, "percent_highway", "35", "startAddress", "1 Main Street, Springfield");
            case "sprinkler": return ValleniaStandInServer.obj("state", "idle");
            default: return ValleniaStandInServer.obj("state", "off");
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    private static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
