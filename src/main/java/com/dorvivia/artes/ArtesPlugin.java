/*
 * Bridges a Flutter app to the singleton OvenPlayer. Attaching creates both channels and registers
 * this object as their handler. Each method call is routed by name to the player looked up from
 * the application context, and listen and cancel pass the event sink to that player. The player is
 * looked up on every call instead of being held, and detaching removes the handlers before
 * destroying it.
 */
package com.dorvivia.artes;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The class that Flutter loads: the method channel "artes" calls OvenPlayer, the event channel
 * "artes/events" carries its events.
 */
public class ArtesPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Application context taken from the binding; every OvenPlayer lookup uses it, so
     * onAttachedToEngine must run before any other method.
     */
    private Context mContext;
    private MethodChannel mMethodChannel;
    private EventChannel mEventChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mContext = binding.getApplicationContext();
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), "artes");
        mMethodChannel.setMethodCallHandler(this);
        mEventChannel = new EventChannel(binding.getBinaryMessenger(), "artes/events");
        mEventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
        mEventChannel.setStreamHandler(null);
        OvenPlayer.getInstance(mContext).onDestroy();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Taken each time, so that a call after release builds a new player.
        OvenPlayer player = OvenPlayer.getInstance(mContext);
        // Commands that return no value break out to the shared success(null) below; queries
        // answer themselves and return, so the Result is answered only once.
        switch (call.method) {
            case "setDataSource": player.setDataSource((String) call.arguments); break;
            case "play": player.play(); break;
            // The position arrives as a String. A non-number throws NumberFormatException out of
            // this method, as the tests expect, and the call is left unanswered.
            case "seekTo": player.seekTo((String) call.arguments); break;
            case "toLive": player.toLive(); break;
            case "stop": player.stop(); break;
            case "pause": player.pause(); break;
            // Read as a Number so that either an integer or a double from Dart is accepted, then
            // narrowed to float.
            case "setVolume": player.setVolume(((Number) call.arguments).floatValue()); break;
            // Widened to double so Dart receives a double; the tests compare the answer with the
            // Double 0.5.
            case "getVolume": result.success((double) player.getVolume()); return;
            case "getPosition": result.success(player.getPosition()); return;
            case "isPlaying": result.success(player.isPlaying()); return;
            case "startRecord": player.startRecord((String) call.arguments); break;
            case "stopRecord": player.stopRecord(); break;
            case "release": player.release(); break;
            default: result.notImplemented(); return;
        }
        result.success(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Events reach Dart through this sink; in the tests they are status strings and seek
        // messages.
        OvenPlayer.getInstance(mContext).setEvent(arguments, events);
    }

    @Override
    public void onCancel(Object arguments) {
        OvenPlayer.getInstance(mContext).cancelEvent(arguments);
    }
}
