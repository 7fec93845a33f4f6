/*
 * Bridges many callback interfaces onto one untyped delegate. The constructor picks or receives
 * that delegate, and each method casts it to the type it needs. Depending on that type, the call
 * is forwarded to text-input state, platform-view commands, accessibility messages, billing, auth
 * responses, fragment results, menus or font loading. The only shared state is the delegate and
 * the static sharedInstance, so a helper must be built around the object its methods will cast to;
 * otherwise the first cast throws ClassCastException. Font loading runs from a family or font list
 * through selectBest to a temporary file, Typeface.createFromFile, and the typeface cache or
 * handle map.
 */
package app.bridge;

import motion.MotionEventKey;
import motion.PendingEventTracker;

import handlers.ChannelHandler;

import insets.InsetsBuilder;
import insets.InsetsBuilderApi29;
import insets.InsetsBuilderApi30;

import provider.ValueProvider;

import tasks.TaskFuture;

import futures.BaseFuture;
import futures.FailureResult;

import systemchannels.BoundsAccumulator;
import systemchannels.InputConfiguration;
import systemchannels.TextEditingState;
import systemchannels.ViewCreationRequest;
import systemchannels.ViewResizeRequest;
import systemchannels.ViewTouch;

import messaging.BinaryHandler;
import messaging.MessageHandler;
import messaging.StandardCodec;

import messages.BinaryReply;
import messages.MessageSink;

import authlog.Holder;
import authlog.Logger;
import authlog.TokenListener;

import billing.BillingListener;
import billing.BillingStatus;

import fragment.FragmentController;
import fragment.FragmentEntry;
import fragment.LaunchRecord;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionMenuView;

import util.Strings;
import util.TargetInfo;

import com.alipay.sdk.app.AuthTask;

import io.flutter.plugin.editing.f_2;
import io.flutter.plugin.editing.i_2;
import io.flutter.plugin.editing.j_2;
import io.flutter.plugin.platform.g_2;
import io.flutter.plugin.platform.k_2;
import io.flutter.plugin.platform.r_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import menu.Adapter;
import menu.MenuCallback;
import menu.MenuModel;
import menu.SubMenuModel;

import actionmenu.ActionMenuListener;
import actionmenu.ActionPresenter;

import org.json.JSONException;
import org.json.JSONObject;

import gateway.Codec;
import gateway.CryptoConfig;
import gateway.DeviceInfo;
import gateway.LogBuffer;
import gateway.RequestTask;
import gateway.ResultListener;
import gateway.SeqGenerator;
import gateway.Settings;

import callbacks.AuthCallback;

import results.ResultCallback;
import results.ResultData;

import client.CipherUtil;
import client.ConnectionCallback;
import client.ServiceClient;

import status.StatusResult;

import listeners.FailureListener;

import crypt.IdentityUtil;
import crypt.StringCipher;

import storage.Prefs;

import replies.MessageReply;

import products.ProductEntry;

import typeface.FontInfoReader;
import typeface.StyleReader;
import typeface.TypefaceCache;

import fontres.FontFamilyEntry;
import fontres.FontFileEntry;

import fontprovider.FontSource;

import routing.Route;

import support.CommonOps;

import fileutil.CommonUtils;

public class PluginHelper implements BridgeCallback, ResultCallback, ValueProvider, TokenListener, BinaryHandler,
        MessageHandler, BillingListener, ChannelHandler, MenuCallback, ActionMenuListener, ConnectionCallback {

    /**
     * Lazily created by obtainInstance with kind 10, so its delegate starts null.
     */
    public static PluginHelper sharedInstance;

    /**
     * The one piece of per-instance state: its runtime type is fixed by whichever constructor
     * built the helper, and every method assumes a particular type, e.g. j_2 for text input, k_2
     * for platform views, RequestTask for handleResult, ConcurrentHashMap for
     * createTypefaceFromFamily.
     */
    public Object delegate;

    public PluginHelper() {
        // Starts the delegate as a counter at zero; get() hands this object out.
        delegate = new AtomicInteger(0);
    }

    /**
     * Created on first call only; later calls return the same helper even though its delegate was
     * left null by kind 10.
     */
    public static PluginHelper obtainInstance() {
        if ( sharedInstance == null ) {
            sharedInstance = new PluginHelper(10, 0);
        }
        return sharedInstance;
    }

    // Picks the candidate closest to the requested weight (bit 0: bold) and italic flag (bit 1).
    public static Object selectBest(Object[] candidates, int index, StyleReader getter2) {
        // Bit 0 of index selects weight 400 or 700 and bit 1 the italic flag, so index 3 asks for
        // weight 700 italic and index 0 for 400 upright.
        int targetWeight = (index & 1) == 0 ? 400 : 700;
        boolean targetItal = (index & 2) != 0;
        Object final_item = null;
        int minDiff = Integer.MAX_VALUE;
        for (Object item : candidates) {
            // The weight gap is doubled and an italic mismatch adds only 1, so weight dominates:
            // for a 700 italic target, a 700 upright candidate scores 1 while a 600 italic one
            // scores 200.
            int diff = Math.abs(getter2.weightOf(item) - targetWeight) * 2 + (getter2.isItalic(item) == targetItal ? 0 : 1);
            // Strict comparison keeps the earliest candidate on ties; an empty array leaves the
            // result null.
            if (final_item == null || minDiff > diff) {
                final_item = item;
                minDiff = diff;
            }
        }

        return final_item;
    }

    public void attachToFramework(int i, InputConfiguration inputTypeMessage) {

        // Delegate must be the text-input plugin j_2 here.
        j_2 ic = (j_2) delegate;

        ic.c();
        ic.f = inputTypeMessage;
        i_2 targetType = i_2.FRAMEWORK_CLIENT;
        ic.e = new TargetInfo(i, targetType);
        // The previous editor object h gets e(ic) before it is replaced below, and the replacement
        // gets a(ic) only after the new configuration is applied.
        ic.h.e(ic);
        Holder holder = inputTypeMessage.stateHolder;
        // A configuration without a state holder gives the new editor a null initial editing
        // state.
        TextEditingState editState = holder != null ? (TextEditingState) holder.value : null;
        View view = ic.a;
        ic.h = new f_2(view, editState);
        ic.d(inputTypeMessage);
        // Setting i forces setEditingState to skip its region comparison and restart input on the
        // next state update.
        ic.i = true;
        i_2 currentType = (i_2) ic.e.type;
        // Only a virtual-display platform view target clears p; framework clients keep it as it
        // was.
        if (currentType == i_2.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            ic.p = false;
        }
        // Clears the pixel bounds that setEditableSizeAndTransform stores in m, so stale bounds
        // from a previous client are not reused.
        ic.m = null;
        ic.h.a(ic);
    }

    public void setViewDirection(int i, int direction) {
        // Only direction values 0 and 1 are accepted; anything else throws with the value and view
        // id in the message.
        if (direction == 0 || direction == 1) {
            // An id unknown to the controller is logged and ignored rather than thrown.
            if (!((k_2) delegate).b(i)) {
                CommonOps.discard(((k_2) delegate).j.get(i));
                Log.e("PlatformViewsController", "Setting direction to an unknown view with id: " + i);
                return;
            }
            ((r_2) ((k_2) delegate).h.get(i)).getClass();
            // A known id also ends in a logged error; this path applies no direction to the view.
            Log.e("PlatformViewsController", "Setting direction to a null view with id: " + i);
            return;
        }

        StringBuilder sb = new StringBuilder("Trying to set unknown direction value: ");
        sb.append(direction);
        sb.append("(view id: ");
        sb.append(i);
        sb.append(")");
        throw new IllegalStateException(sb.toString());
    }

    // Maps the editable's corners through the transform and stores the resulting bounds in pixels.
    public void setEditableSizeAndTransform(double width, double height, double[] transform) {
        // Delegate must be j_2; its view a supplies the display density used below.
        j_2 plugin = (j_2) delegate;
        plugin.getClass();
        double[] bounds = new double[4];
        // The matrix is read as 4x4 with entries 12 and 13 as the origin's translation and 15 as
        // the homogeneous scale; zero entries 3 and 7 with 15 equal to 1 mark a transform without
        // perspective.
        boolean isAffine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0;
        double translateX = transform[12];
        double scaleW = transform[15];
        // bounds holds minX, maxX, minY, maxY, all seeded with the transformed origin (0,0), which
        // is why only the other three corners are added below.
        bounds[0] = bounds[1] = translateX / scaleW;
        bounds[2] = bounds[3] = transform[13] / scaleW;
        BoundsAccumulator accumulator = new BoundsAccumulator(plugin, isAffine, transform, bounds);
        // Remaining corners of the width-by-height box, in order: top-right, bottom-right,
        // bottom-left.
        accumulator.addPoint(width, 0.0);
        accumulator.addPoint(width, height);
        accumulator.addPoint(0.0, height);
        // Bounds are in logical units; multiplying by density converts them to pixels.
        float density = plugin.a.getContext().getResources().getDisplayMetrics().density;
        double scale = density;
        // Left and top truncate while right and bottom round up, so fractional edges widen the
        // rect: bounds 10.25, 110.25, 20, 70 at density 2 give Rect(20, 40, 221, 140).
        plugin.m = new Rect((int) (bounds[0] * scale), (int) (bounds[2] * scale), (int) Math.ceil(bounds[1] * scale),
                (int) Math.ceil(bounds[3] * scale));
    }

    public void setEditingState(TextEditingState state) {
        j_2 plugin = (j_2) delegate;
        View view = plugin.a;
        // While a restart is already pending there is no need to compare regions.
        if (!plugin.i) {
            TextEditingState last = plugin.o;
            if (last != null) {
                int start = last.regionStart;
                // The comparison runs only when the previous state had a non-empty composing
                // region (start at least 0 and end past start).
                if (start >= 0) {
                    int end = last.regionEnd;
                    if (end > start) {
                        // Input must restart unless the region keeps the same length and text.
                        int length = end - start;
                        int newEnd = state.regionEnd;
                        int newStart = state.regionStart;
                        boolean changed = true;
                        // Example: old region 2..5 holding "abc" against new region 4..7 holding
                        // "abc" leaves changed false; a new region of length 2, or "abd", sets it
                        // true.
                        if (length == newEnd - newStart) {
                            int index = 0;
                            while (true) {
                                if (index >= length) {
                                    changed = false;
                                    break;
                                }
                                if (last.text.charAt(index + start) != state.text.charAt(index + newStart)) {
                                    break;
                                }
                                index++;
                            }
                        }
                        plugin.i = changed;
                    }
                }
            }
        }
        // Stored before the editor update, so the next call compares against this state.
        plugin.o = state;
        plugin.h.f(state);
        if (plugin.i) {
            plugin.b.restartInput(view);
            // Cleared after the restart so the following update goes back to comparing regions.
            plugin.i = false;
        }
    }

    public void setFailure(Exception e) {
        // Delegate must be a TaskFuture.
        TaskFuture future = (TaskFuture) delegate;
        int counter = TaskFuture.counter;
        future.getClass();
        FailureResult failure = new FailureResult(e);
        // The failure is stored only if the future still holds no value; a future that already has
        // a value, or another failure, keeps it, and this exception is dropped.
        if (BaseFuture.atomicHelper.compareAndSetValue(future, null, failure)) {
            // Completion runs only for the call that won the compare-and-set, so listeners are
            // notified once.
            BaseFuture.complete(future);
        }
    }

    public void setViewFocus(int i, boolean z) {
        j_2 plugin = (j_2) delegate;
        // Gaining focus targets the virtual-display view with id i and restarts input immediately,
        // so any pending restart flag is cleared.
        if (z) {
            View view = plugin.a;
            view.requestFocus();
            plugin.e = new TargetInfo(i, i_2.VIRTUAL_DISPLAY_PLATFORM_VIEW);
            plugin.b.restartInput(view);
            plugin.i = false;
            return;
        }

        plugin.getClass();
        // Losing focus retargets to a physical-display view with the same id and clears j without
        // restarting input.
        plugin.e = new TargetInfo(i, i_2.PHYSICAL_DISPLAY_PLATFORM_VIEW);
        plugin.j = null;
    }

    public void validateProductList(ArrayList productList) {
        // An empty list is rejected before any type check.
        if (productList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet productTypes = new HashSet<>();
        for (ProductEntry product : (ArrayList<ProductEntry>) productList) {
            // Entries of type "play_pass_subs" are left out of the check, so a list of "subs" plus
            // "play_pass_subs" passes while "subs" plus "inapp" throws.
            if (!"play_pass_subs".equals(product.productType)) {
                productTypes.add(product.productType);
            }
        }
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        // On success the delegate is replaced by the object q builds from the list, dropping
        // whatever it held before.
        delegate = com.google.android.gms.internal.play_billing.f_2.q(productList);
    }

    @Override
    public void runAuthTask() {
        // Delegate must be the AuthTask; the work happens in its static method a.
        AuthTask.a((AuthTask) delegate);
    }

    @Override
    public void handleBinaryMessage(ByteBuffer npcm, BinaryReply bufferMemoryChunkList) {
        MessageSink sink = (MessageSink) delegate;
        StandardCodec.INSTANCE.getClass();
        // The buffer is decoded through the codec's static method; the delegate must still be a
        // MessageSink or the cast above throws.
        StandardCodec.decodeMessage(npcm);
        sink.getClass();

        ((MessageSink) delegate).getClass();
    }

    @Override
    public boolean onOpenSubMenu(MenuModel view) {
        Object presenter = delegate;
        // The presenter's own root menu is never treated as a sub-menu; it returns false straight
        // away.
        MenuModel menu = ((ActionPresenter) presenter).menu;
        boolean handled = false;

        if (view == menu) {
            return false;
        }
        ActionPresenter actionPresenter = (ActionPresenter) presenter;
        ((SubMenuModel) view).parentItem.getClass();
        actionPresenter.getClass();

        MenuCallback callback = ((ActionPresenter) presenter).callback;
        // Without a callback the result is false.
        return callback != null ? callback.onOpenSubMenu(view) : handled;
    }

    @Override
    public void onTokenResult(String resultCode, JSONObject json, String extra) {
        // Only result code "103000" is processed; every other code is ignored without logging.
        if ("103000".equals(resultCode)) {
            // json must be non-null: it is logged here, before the try block, so a null would not
            // be caught.
            Logger.debug("AuthnBusiness", "jsonobj=" + json.toString());
            try {
                //获取json对象指定key：authPrivacyLink的String值
                String authPrivacyLinkStr = json.optString("authPrivacyLink", "");

                Logger.debug("AuthnBusiness", "authPrivacyLinkStr=" + authPrivacyLinkStr);

                //将String类型的值，移除特殊符号， 重新转成json对象
                JSONObject authPrivacyLink = new JSONObject(authPrivacyLinkStr.replace("\t", ""));

                Logger.debug("AuthnBusiness", "authPrivacyLink=" + authPrivacyLink.toString());

                //获取运营商1的数据
                JSONObject operator1 = authPrivacyLink.optJSONObject("1");
                // A missing "1" entry already throws at this log line, before the other entries
                // are read.
                Logger.debug("AuthnBusiness", "cmcc=" + operator1.toString());
                JSONObject operator2 = authPrivacyLink.optJSONObject("2");
                JSONObject operator3 = authPrivacyLink.optJSONObject("3");
                JSONObject operator4 = authPrivacyLink.optJSONObject("4");

                // optJSONObject gives null for a missing key, so toString throws and the catch below
                // skips the rest. All four entries become text before any is stored, so a missing
                // one leaves the stored set as it was rather than part new and part old.
                String operator1Str = operator1.toString();
                String operator2Str = operator2.toString();
                String operator3Str = operator3.toString();
                String operator4Str = operator4.toString();
                Prefs.put("operator1", operator1Str);
                Prefs.put("operator2", operator2Str);
                Prefs.put("operator3", operator3Str);
                Prefs.put("operator4", operator4Str);
            } catch (Exception e) {
                // Any parse or lookup failure is only printed; nothing is rethrown and the stored
                // preferences keep their old values.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleSemanticsMessage(Object o, MessageReply reply) {
        // With no adapter attached, the message is acknowledged with null and otherwise ignored.
        if (((Adapter) ((Holder) delegate).value) == null) {
            reply.send(null);
            return;
        }

        HashMap message = (HashMap) o;
        String type = (String) message.get("type");
        HashMap data = (HashMap) message.get("data");

        int kind = -1;
        // type must be non-null because switching on a null String throws; unrecognised types map
        // to -1 and only get the reply.
        switch (type) {
            case "tooltip":
                kind = 0;
                break;
            case "announce":
                kind = 1;
                break;
            case "tap":
                kind = 2;
                break;
            case "focus":
                kind = 3;
                break;
            case "longPress":
                kind = 4;
                break;
            default:
                break;
        }
        switch (kind) {
            case 0: {
                // Tooltip and announce read data.message, so data must be present for those two
                // types; the node-id cases read nodeId from the message itself.
                String text = (String) data.get("message");
                if (text != null) {
                    Adapter adapter = (Adapter) ((Holder) delegate).value;
                    // On SDK 28 and above a tooltip does nothing beyond the null check; below it,
                    // an event is built with c(0, 32), given the text and sent through g.
                    if (Build.VERSION.SDK_INT >= 28) {
                        adapter.getClass();
                    } else {
                        io.flutter.view.j_2 bridge = (io.flutter.view.j_2) adapter.target;
                        int y = io.flutter.view.j_2.y;
                        AccessibilityEvent event = bridge.c(0, 32);
                        event.getText().add(text);
                        ((io.flutter.view.j_2) adapter.target).g(event);
                    }
                }
                break;
            }
            case 1: {
                String text = (String) data.get("message");
                if (text != null) {
                    Adapter adapter = (Adapter) ((Holder) delegate).value;
                    // On SDK 36 and above a warning is logged first, but the announcement is still
                    // made through the bridge's view a.
                    if (Build.VERSION.SDK_INT >= 36) {
                        adapter.getClass();
                        Log.w(
                                "AccessibilityBridge",
                                "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)");
                    }
                    ((io.flutter.view.j_2) adapter.target).a.announceForAccessibility(text);
                }
                break;
            }
            case 2: {
                Integer nodeId = (Integer) message.get("nodeId");
                if (nodeId != null) {
                    Adapter adapter = (Adapter) ((Holder) delegate).value;
                    // Tap, focus and long press all call f on the bridge with the node id,
                    // differing only in the second argument: 1, 8 and 2.
                    int intValue = nodeId;
                    ((io.flutter.view.j_2) adapter.target).f(intValue, 1);
                }
                break;
            }
            case 3: {
                Integer nodeId = (Integer) message.get("nodeId");
                if (nodeId != null) {
                    Adapter adapter = (Adapter) ((Holder) delegate).value;
                    int intValue = nodeId;
                    ((io.flutter.view.j_2) adapter.target).f(intValue, 8);
                }
                break;
            }
            case 4: {
                Integer nodeId = (Integer) message.get("nodeId");
                if (nodeId != null) {
                    Adapter adapter = (Adapter) ((Holder) delegate).value;
                    int intValue = nodeId;
                    ((io.flutter.view.j_2) adapter.target).f(intValue, 2);
                }
                break;
            }
            default:
                break;
        }
        // Each type that completes without an exception, known or not, gets exactly one null reply
        // here.
        reply.send(null);
    }

    @Override
    public void onActivityResult(Object o) {
        ResultData result = (ResultData) o;
        // pollLast takes the most recently launched record, so results are matched in last-in,
        // first-out order.
        LaunchRecord record = (LaunchRecord) ((FragmentController) delegate).launchedFragments.pollLast();
        if (record == null) {
            StringBuilder sb = new StringBuilder("No Activities were started for result for ");
            sb.append(this);
            Log.w("FragmentManager", sb.toString());
            return;
        }
        String who = record.who;
        // The fragment is looked up by the who string saved at launch; if it has gone, the result
        // is logged and dropped.
        FragmentEntry fragment = ((FragmentController) delegate).store.findByWho(who);
        if (fragment != null) {
            // Delivers the request code saved at launch together with the incoming result code and
            // data.
            fragment.deliverResult(record.requestCode, result.resultCode, result.data);
            return;
        }
        StringBuilder sb2 = new StringBuilder("Activity result delivered for unknown Fragment ");
        sb2.append(who);
        Log.w("FragmentManager", sb2.toString());
    }

    @Override
    public void onBillingDisconnected(BillingStatus billingResult) {
        Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: " + billingResult);
    }

    @Override
    public Object get() {
        // Returns the delegate as is, whatever type the constructor gave it.
        return delegate;
    }

    @Override
    public void handleResponse(StatusResult billingResult) {
        int responseCode = billingResult.code;
        // Code 0 counts as success; every other code is treated as a failure.
        boolean isOk = responseCode == 0;
        ServiceClient result = (ServiceClient) delegate;
        if (isOk) {
            // On success the client finishes with a null first argument and its own session.
            result.finish(null, result.session);
            return;
        }

        // Failures go to the client's callbackHolder, whose delegate must be a FailureListener;
        // with no holder the failure is silently dropped.
        final PluginHelper handler = result.callbackHolder;
        if ( handler != null ) {
            ((FailureListener) handler.delegate).onConnectionFailed(billingResult);
        }
    }

    public void handleResult(int biz, int result, String result_string) {

        RequestTask task = (RequestTask) delegate;
        // Results for the same task are serialised, and the callback is nulled at the end of this
        // block, so only the first result that finds a callback is delivered.
        synchronized ( task ) {

        AuthCallback callback = task.callback;
        if ( callback == null ) {
            return;
        }

        // result 1 means a response body arrived; any other value is used directly as the error
        // code, with result_string as the message.
        if ( result == 1 ) {

            try {
                JSONObject json = new JSONObject(result_string);
                int resultCode = json.optInt("code");
                String resultMsg = json.optString("msg");
                String resultData = json.optString("data");
                String seq = json.optString("seq");
                // A response without a seq gets a newly generated one, which is passed on with
                // both failures and successes.
                if ( CommonUtils.isEmpty(seq).booleanValue() ) {
                    seq = SeqGenerator.newSeq();
                }

                // Only code 100 goes on to decryption; any other code is reported as a failure
                // with its own message and code.
                if ( resultCode == 100 ) {

                    String result_string2 = DeviceInfo.getKey();

                    // First 16 characters are the key, the next 16 the IV.
                    String api_key = result_string2.substring( 0, 16 );
                    String iv_param = result_string2.substring( 16, 32 );

                    String result_string3;
                    // In binary mode the data is decoded to bytes and run through CipherUtil with
                    // the key and IV bytes and mode 2; otherwise it is decrypted as text and
                    // URL-decoded as UTF-8.
                    if (Settings.binaryMode) {
                        byte[] decode = Codec.decodeBytes(resultData);
                        byte[] keyBytes = api_key.getBytes();
                        byte[] ivBytes = iv_param.getBytes();
                        int mode = CryptoConfig.mode;
                        byte[] plain = CipherUtil.transform(keyBytes, ivBytes, decode, 2);
                        result_string3 = new String(plain);
                    } else {
                        String decrypted;
                        try {
                            decrypted = StringCipher.decrypt( resultData, api_key, iv_param );
                        } catch (Exception e) {
                            StringBuilder log = LogBuffer.buffer;
                            // A failed text decryption leaves null, which then makes
                            // URLDecoder.decode throw, so the outer catch reports 410002.
                            decrypted = null;
                        }
                        result_string3 = URLDecoder.decode(decrypted, "UTF-8");
                    }

                    // An empty plaintext is reported as a failure with code 410002 instead of a
                    // success.
                    if ( !TextUtils.isEmpty(result_string3) ) {
                        StringBuilder log = LogBuffer.buffer;
                        try {
                            // Without a listener the success is not delivered, but the callback is
                            // still cleared below.
                            if ((ResultListener) callback.listener != null) {
                                String responseSeq = CommonUtils.isEmpty(seq).booleanValue() ? SeqGenerator.newSeq() : seq;
                                JSONObject response = new JSONObject();
                                response.put("resultCode", 100);
                                response.put("resultMsg", resultMsg);
                                response.put("seq", responseSeq);
                                if (!TextUtils.isEmpty(result_string3)) {
                                    try {
                                        // Plaintext that parses as JSON is nested as an object;
                                        // anything else is stored as a plain string.
                                        response.put("resultData", new JSONObject(result_string3));
                                    } catch (JSONException e) {
                                        response.put("resultData", result_string3);
                                    }
                                    // Only biz values 24 and 25 get an expiry, set 60000 ms ahead:
                                    // at a current time of 1000 ms, exp is 61000.
                                    if (24 == biz || 25 == biz) {
                                        response.put("exp", System.currentTimeMillis() + 60000L);
                                    }
                                } else {
                                    response.put("resultData", "");
                                }
                                ((ResultListener) callback.listener).onResult(response.toString());
                                // Clearing the listener stops the same callback from receiving a
                                // second success.
                                callback.listener = null;
                            }
                        } catch (Exception e) {
                            StringBuilder failureLog = LogBuffer.buffer;
                        }
                    } else {
                        StringBuilder log = LogBuffer.buffer;
                        callback.notifyFailure("\u8fd4\u56de\u6570\u636e\u5f02\u5e38", resultData, seq, biz, 410002);
                    }
                }

                else {

                    // For code -2 the APN name is appended with no separator, so message "x" with
                    // APN "y" becomes "xapn is y".
                    if (resultCode == -2 && !TextUtils.isEmpty(DeviceInfo.apnName)) {
                        resultMsg = resultMsg + "apn is " + DeviceInfo.apnName;
                    }
                    StringBuilder log = LogBuffer.buffer;
                    callback.notifyFailure(resultMsg, resultData, seq, biz, resultCode);
                }

            } catch (Exception exception) {
                StringBuilder log = LogBuffer.buffer;
                // Any exception in parsing or decryption is reported with code 410002, the
                // exception text appended to the message, the raw response as data and an empty
                // seq.
                callback.notifyFailure("\u8fd4\u56de\u6570\u636e\u5f02\u5e38"  + exception.getMessage(), result_string, "", biz, 410002);
            }

        } else {
            StringBuilder log = LogBuffer.buffer;
            // A transport-level failure carries a new seq because no response body was available.
            callback.notifyFailure(result_string, "", SeqGenerator.newSeq(), biz, result);
        }

        // Cleared before the executor shutdown, so later results for this task return at the null
        // check above.
        task.callback = null;
        try {
            ExecutorService executor = task.executor;
            if (executor != null) {
                // Interrupts the task's executor and drops the reference; any exception here is
                // swallowed.
                executor.shutdownNow();
                task.executor = null;
            }
        } catch (Exception e) {
            StringBuilder log = LogBuffer.buffer;
        }

        }
    }

    public String getDeviceId() {
        // Delegate must be a Context; the first argument to getId is passed as null.
        String deviceId = IdentityUtil.getId(null, (Context) delegate);
        return deviceId;
    }

    public void clearViewFocus(int i) {
        // Like setViewDirection, both the unknown-id and known-id paths end with a logged error
        // only.
        if (!((k_2) delegate).b(i)) {
            CommonOps.discard(((k_2) delegate).j.get(i));
            Log.e("PlatformViewsController", "Clearing focus on an unknown view with id: " + i);
            return;
        }
        ((r_2) ((k_2) delegate).h.get(i)).getClass();
        Log.e("PlatformViewsController", "Clearing focus on a null view with id: " + i);
    }

    public synchronized void removeRoute(Route route) {
        ((Set) delegate).remove(route);
    }

    public void createPlatformView(ViewCreationRequest platformViewCreationRequest) {
        ((k_2) delegate).getClass();
        int viewId = platformViewCreationRequest.viewId;
        int direction = platformViewCreationRequest.direction;
        // The checks run in a fixed order: direction, then duplicate id in m, then texture
        // registry d, then attached view c, then the factory registered for the view type.
        if (direction == 0 || direction == 1) {
            if (((k_2) delegate).m.get(viewId) == null) {
                k_2 controller = (k_2) delegate;
                // A detached controller (null d) is reported before a missing view (null c).
                if (controller.d == null) {
                    throw new IllegalStateException(
                            Strings.concat(
                                    "Texture registry is null. This means that platform views controller was detached, view id: ",
                                    viewId));
                }
                if (controller.c == null) {
                    throw new IllegalStateException(
                            Strings.concat(
                                    "Flutter view is null. This means the platform views controller doesn't have an attached view, view id: ",
                                    viewId));
                }
                HashMap factories = controller.a.a;
                String viewType = platformViewCreationRequest.viewType;
                CommonOps.discard(factories.get(viewType));
                throw new IllegalStateException(
                        CommonOps.join(
                                "Trying to create a platform view of unregistered type: ",
                                viewType));
            }
            throw new IllegalStateException(
                    Strings.concat("Trying to create an already created platform view, view id: ", viewId));
        }
        throw new IllegalStateException("Trying to create a view with unknown direction value: " + direction
                + "(view id: " + viewId + ")");
    }

    public Typeface createTypefaceFromFamily(Context context, FontFamilyEntry fontFamily, Resources resources, int i) {
        // An Adapter of kind 2 wrapping this helper serves as the weight and italic reader for the
        // family entries.
        Adapter styleReader = new Adapter(2, this);
        // A family with no entries returns null before any file work.
        FontFileEntry entry = (FontFileEntry) selectBest(fontFamily.entries, i, styleReader);
        if (entry == null) {
            return null;
        }

        long nativeHandle = 0;
        // Loading goes through the shared TypefaceCache.impl helper, not this instance.
        PluginHelper helper = TypefaceCache.impl;
        int resourceId = entry.resourceId;
        String fileName = entry.fileName;
        Typeface typefaceFromResources =
                helper.createTypefaceFromResources(
                        context, resources, resourceId, fileName, i);
        if (typefaceFromResources != null) {
            // The cache key is built from resources, resource id, file name, a fixed 0 and the
            // requested style; failed loads are not cached.
            String key = TypefaceCache.createKey(resources, resourceId, fileName, 0, i);
            TypefaceCache.cache.put(key, typefaceFromResources);
        }
        if (typefaceFromResources != null) {
            try {
                // The private native_instance field is read reflectively to get a handle; if the
                // field is missing or inaccessible, the error is logged and the handle stays 0.
                Field declaredField = Typeface.class.getDeclaredField("native_instance");
                declaredField.setAccessible(true);
                Object obj = declaredField.get(typefaceFromResources);
                nativeHandle = ((Number) obj).longValue();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
            }
        }

        // A zero handle is never recorded; otherwise the delegate, which must be a
        // ConcurrentHashMap like the one kind 2 creates, maps the handle to its family.
        if (nativeHandle != 0) {
            ((ConcurrentHashMap) delegate).put(nativeHandle, fontFamily);
        }
        return typefaceFromResources;
    }

    public Typeface createTypefaceFromFonts(Context context, FontSource[] fonts, int i) {
        InputStream inputStream = null;
        // An empty font list returns null before any stream is opened.
        if (fonts.length < 1) {
            return null;
        }

        FontSource font = findBestFont(i, fonts);
        try {
            // Opens the chosen font's URI through the content resolver; an IOException yields
            // null, and the stream is handed to closeQuietly on every path.
            inputStream = context.getContentResolver().openInputStream(font.uri);
            return createTypefaceFromStream(context, inputStream);
        } catch (IOException unused) {
            return null;
        } finally {
            CommonUtils.closeQuietly(inputStream);
        }
    }

    public Typeface createTypefaceWithFallback(Context context, List list, int i) {
        // Throws on every call, whatever the arguments.
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }

    public Typeface createTypefaceFromStream(Context context, InputStream stream) {
        // A temporary file is needed because the typeface is created from a file path; if none can
        // be made, the result is null.
        File file = CommonUtils.createTempFile(context);
        if (file == null) {
            return null;
        }

        try {
            // A failed copy returns null; the finally block still deletes the file.
            if (!CommonUtils.copyToFile(file, stream)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The temporary file is deleted on every path, including success, once the typeface
            // has been created from it.
            file.delete();
        }
    }

    public Typeface createTypefaceFromResources(Context context, Resources resources, int i, String path, int style) {
        File file = CommonUtils.createTempFile(context);
        if (file == null) {
            return null;
        }

        try {
            // Same temp-file sequence as createTypefaceFromStream, but the bytes come from
            // resource id i.
            if (!CommonUtils.copyResourceToFile(file, resources, i)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    public void disposeView(int i) {
        // Only looks up the id and logs; no view is removed here.
        CommonOps.discard(((k_2) delegate).j.get(i));
        Log.e("PlatformViewsController", "Disposing unknown platform view with id: " + i);
    }

    public FontSource findBestFont(int i, FontSource[] fonts) {
        // A FontInfoReader of kind 0 wrapping this helper reads weight and italic, so fonts are
        // ranked by the same rule as family entries.
        return (FontSource) selectBest(fonts, i, new FontInfoReader(0, this));
    }

    public void setViewOffset(int i, double left, double top) {
        // Known ids return without doing anything; only unknown ids are logged.
        if (((k_2) delegate).b(i)) {
            return;
        }
        g_2 view2 = (g_2) ((k_2) delegate).m.get(i);
        Log.e("PlatformViewsController", "Setting offset for unknown platform view with id: " + i);
    }

    public void clearMenuView() {
        // Delegate must be an ActionMenuView; the call recurses through its helper u until a u is
        // null.
        PluginHelper helper = ((ActionMenuView) delegate).u;
        if (helper != null) {
            helper.clearMenuView();
        }
    }

    public void sendTouchEvent(ViewTouch touchEvent) {
        // Density scales the touch sizes and coordinates below from logical units to pixels.
        float density =
                ((k_2) delegate).b.getResources().getDisplayMetrics().density;

        k_2 controller = (k_2) delegate;
        int i = touchEvent.viewId;

        // Touches for ids the controller does not know are logged and dropped.
        if (!controller.b(i)) {
            CommonOps.discard(((k_2) delegate).j.get(i));
            Log.e("PlatformViewsController", "Sending touch to an unknown view with id: " + i);
            return;
        }

        r_2 view = (r_2) ((k_2) delegate).h.get(i);
        k_2 tracking = (k_2) delegate;
        tracking.getClass();
        MotionEventKey eventKey = new MotionEventKey(touchEvent.motionEventId);

        // Drop pending events older than this one, then take out the one with the same id.
        PriorityQueue priorityQueue;
        long eventId;
        Object pendingEvents;
        while (true) {
            PendingEventTracker tracker = tracking.s;
            // Pending ids are kept in a priority queue, smallest first, alongside a
            // LongSparseArray of stored events keyed by the same ids.
            priorityQueue = (PriorityQueue) tracker.idQueue;
            boolean empty = priorityQueue.isEmpty();
            eventId = eventKey.id;
            pendingEvents = tracker.events;
            // Example: queue [3, 5, 7] with id 5 removes 3 and its event, stops at 5, then the
            // check below polls 5, leaving [7].
            if (empty || (Long) priorityQueue.peek() >= eventId) {
                break;
            }
            ((LongSparseArray) pendingEvents).remove((Long) priorityQueue.poll());
        }

        if (!priorityQueue.isEmpty() && ((Long) priorityQueue.peek()).longValue() == eventId) {
            priorityQueue.poll();
        }

        LongSparseArray mPendingExternalViewEvents = (LongSparseArray) pendingEvents;
        // Fetches and removes the stored event for this id; it is null if none was stored.
        MotionEvent pendingEvent = (MotionEvent) mPendingExternalViewEvents.get(eventId);
        mPendingExternalViewEvents.remove(eventId);

        List rawCoords = (List) touchEvent.rawCoords;
        ArrayList coordsList = new ArrayList<>();
        // Each coordinate entry holds nine doubles: orientation, pressure and size as given, then
        // toolMajor, toolMinor, touchMajor, touchMinor, x and y, which are multiplied by density,
        // so x = 10.0 at density 2.5 becomes 25.0.
        for (List coordValues : (List<List>) rawCoords) {
            MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
            pointerCoords.orientation = (float) ((Double) coordValues.get(0)).doubleValue();
            pointerCoords.pressure = (float) ((Double) coordValues.get(1)).doubleValue();
            pointerCoords.size = (float) ((Double) coordValues.get(2)).doubleValue();
            double toolMajor = (Double) coordValues.get(3);
            double scale = density;
            pointerCoords.toolMajor = (float) (toolMajor * scale);
            pointerCoords.toolMinor = (float) ((Double) coordValues.get(4) * scale);
            pointerCoords.touchMajor = (float) ((Double) coordValues.get(5) * scale);
            pointerCoords.touchMinor = (float) ((Double) coordValues.get(6) * scale);
            pointerCoords.x = (float) ((Double) coordValues.get(7) * scale);
            pointerCoords.y = (float) ((Double) coordValues.get(8) * scale);
            coordsList.add(pointerCoords);
        }

        int pointerCount = touchEvent.pointerCount;
        // The array is sized by the event's pointerCount, not by the list; the two are expected to
        // agree.
        MotionEvent.PointerCoords[] pointerCoords2 = (MotionEvent.PointerCoords[]) coordsList.toArray(new MotionEvent.PointerCoords[pointerCount]);
        List rawProperties = (List) touchEvent.rawProperties;
        ArrayList propertiesList = new ArrayList<>();

        for (List propertyValues : (List<List>) rawProperties) {
            MotionEvent.PointerProperties pointerProperties2 = new MotionEvent.PointerProperties();
            // Each property entry holds the pointer id and tool type as integers.
            pointerProperties2.id = (Integer) propertyValues.get(0);
            pointerProperties2.toolType = (Integer) propertyValues.get(1);
            propertiesList.add(pointerProperties2);
        }

        MotionEvent.PointerProperties[] pointerProperties = (MotionEvent.PointerProperties[]) propertiesList.toArray(new MotionEvent.PointerProperties[pointerCount]);
        // downTime and eventTime are unboxed here, so both must be non-null.
        long longValue = touchEvent.downTime.longValue();
        long longValue2 = touchEvent.eventTime.longValue();
        int source = touchEvent.source;
        int flags = touchEvent.flags;

        MotionEvent.obtain(
                longValue,
                longValue2,
                touchEvent.action,
                touchEvent.pointerCount,
                pointerProperties,
                pointerCoords2,
                touchEvent.metaState,
                touchEvent.buttonState,
                touchEvent.xPrecision,
                touchEvent.yPrecision,
                touchEvent.deviceId,
                touchEvent.edgeFlags,
                source,
                flags);

        view.getClass();
    }

    public void resizeView(ViewResizeRequest resizedView) {
        // Width and height are converted through the controller's j before the id is checked.
        int physicalWidth = ((k_2) delegate).j(resizedView.width);
        int physicalHeight = ((k_2) delegate).j(resizedView.height);

        k_2 controller = (k_2) delegate;
        int viewId32 = resizedView.viewId;
        // Unknown ids are logged and dropped with no resize.
        if (!controller.b(viewId32)) {
            CommonOps.discard(((k_2) delegate).j.get(viewId32));
            g_2 platformView = (g_2) ((k_2) delegate).m.get(viewId32);
            Log.e("PlatformViewsController", "Resizing unknown platform view with id: " + viewId32);
            return;
        }

        float density =
                ((k_2) delegate).b.getResources().getDisplayMetrics().density;
        r_2 view2 = (r_2) ((k_2) delegate).h.get(viewId32);
        k_2.d((k_2) delegate, view2);
        view2.getClass();

        if (physicalWidth == 0 && physicalHeight == 0) {
            throw null;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            throw null;
        }
        throw null;
    }

    /**
     * Ignores kind; the delegate stays null.
     */
    public PluginHelper(int kind) {}

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        // Closing a sub-menu first closes its root menu with false, then the presenter's callback
        // is told about the sub-menu.
        if (menu instanceof SubMenuModel) {
            menu.getRoot().close(false);
        }
        // Delegate must be an ActionPresenter; with no callback nothing more happens.
        MenuCallback callback = ((ActionPresenter) delegate).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    // The kind selects the initial delegate; the second argument is ignored.
    public PluginHelper(int i, int ignored) {
        // Kind 2 gives the ConcurrentHashMap that createTypefaceFromFamily fills, kind 24 the
        // LinkedHashSet used by removeRoute, and kinds 10 and 13 leave the delegate null; any kind
        // not listed gets an ArrayList.
        switch (i) {
            case 2:
                delegate = new ConcurrentHashMap<>();
                break;

            case 3: {
                int sdk = Build.VERSION.SDK_INT;
                // SDK 30 and above use the API-30 insets builder, SDK 29 the API-29 builder, and
                // older SDKs the base builder.
                delegate = sdk >= 30 ? new InsetsBuilderApi30() : sdk >= 29 ? new InsetsBuilderApi29() : new InsetsBuilder();
                break;
            }

            case 10:
                break;

            case 13:
                delegate = null;
                break;

            case 24:
                delegate = new LinkedHashSet<>();
                break;

            default:
                delegate = new ArrayList<>();
                break;
        }
    }

    /**
     * kind is not stored; only the supplied delegate is kept.
     */
    public PluginHelper(int kind, Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Wraps any object as the delegate, such as an AuthTask, RequestTask or Context, for the
     * methods that cast it.
     */
    public PluginHelper(Object ptr) {
        this.delegate = ptr;
    }
}
