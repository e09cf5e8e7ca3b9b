/*
 * Shared base of the group and one-to-one chat screens; a subclass picks the mode through
 * getChartMode. onCreate builds the message adapter for that mode, wires the input bar, voice
 * recording and emoticon pages, and registers a listener with MessageManager that onDestroy
 * removes again. Sending fills sender fields in buildChatData and goes through MessageManager
 * under the peer's id or the group key, then refreshView reloads the history. Scroll callbacks
 * keep the visible range, and refreshItems passes the visible text spans to a SpanAnimator.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.transmission.custom.EmoticonSpans;
import net.dx.cye.transmission.custom.InputMethodHelper;
import net.dx.cye.transmission.custom.SpanAnimator;
import net.dx.cye.transmission.custom.TabPagerAdapter;
import net.dx.widget.base.BaseActivity;
import net.dorrovo.net.MessageManager;
import net.dorrovo.net.NetUtil;
import net.talrolor.utils.AppPreferences;

/**
 * Base of the group and one-to-one chat screens: the message list, the input bar with emoticons
 * and hold-to-talk voice, and the link to MessageManager.
 */
public abstract class ActivityBaseChart extends BaseActivity implements ItemCallback {
    static final String TAG = ActivityBaseChart.class.getSimpleName();

    /**
     * The mode decides the adapter class and whether sends go to the peer or to the group.
     */
    public enum ChartMode {
        MultiChart, P2pChart
    }

    public enum ERunnableChoose {
        Init_Msg, SendStatus
    }

    /**
     * Applies a send flag or reloads the history, as choice says, on the handler's thread.
     */
    class ChooseTask implements Runnable {
        String msgId;
        Boolean sendStatus;
        /**
         * Starts as Init_Msg, so any choice other than SendStatus reloads the history.
         */
        ERunnableChoose choice = ERunnableChoose.Init_Msg;

        @Override
        public void run() {
            switch (choice) {
            case SendStatus:
                adapter.updateSendStatus(msgId, sendStatus);
                break;
            default:
                refreshView();
                break;
            }
        }
    }

    /**
     * Reloads the history; messageRunnable and reconnectRunnable are both instances of it.
     */
    class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            refreshView();
        }
    }

    Context context;
    ChartMode chartMode;
    String userId;
    String remoteUserId;
    /** Maps a chat key to the MessageManager history key of that chat. */
    Bundle chatManager = new Bundle();
    ShareDataManager webHttpSocket;
    MessageManager messageManager;
    AppPreferences screenInfo;

    ChatAdapter adapter;
    ListView chartView;
    Runnable chartRunnable;

    Handler handler = new Handler();
    Runnable messageRunnable = new RefreshRunnable();
    Runnable reconnectRunnable = new RefreshRunnable();
    private IChatMsgListener msgListener;

    SpanAnimator spanAnimator;
    /**
     * The list's visible window, stored by updateVisibleRange and read by refreshItems.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    boolean flinging, touchScrolling;

    EditText textInput;
    View inputView;
    InputMethodHelper inputHelper;
    Button audioButton;
    View voiceToggle;
    View sendButton;
    ViewPager emoticonPanel;
    ViewGroup dotContainer;
    /**
     * True only while onSelected writes an emoticon tag into the input.
     */
    boolean inputLocked = false;
    int maxTextLength = 200;

    boolean recording = false;
    VoiceRecordPopup voicePopup;
    int chatWidth;

    public abstract ChartMode getChartMode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_chart);
        context = this;
        chartMode = getChartMode();
        screenInfo = prefs;
        webHttpSocket = ShareDataManager.getInstance(this);
        messageManager = MessageManager.getInstance(this);
        inputHelper = new InputMethodHelper(this);

        chartView = (ListView) findViewById(R.id.lv_chart);
        textInput = (EditText) findViewById(R.id.ay_base_chat_input);
        inputView = textInput;
        audioButton = (Button) findViewById(R.id.ay_base_chat_audio);
        voiceToggle = findViewById(R.id.ay_base_chat_input_audio);
        sendButton = findViewById(R.id.ay_base_chat_input_send);
        emoticonPanel = (ViewPager) findViewById(R.id.ay_base_chat_vp);
        dotContainer = (ViewGroup) findViewById(R.id.ay_base_chat_ll_dots);

        // One-to-one chats use ReceiveFileChartItem, any other mode ChatChartAdapter.
        adapter = chartMode == ChartMode.P2pChart ? new ReceiveFileChartItem(this, chartView)
                : new ChatChartAdapter(this, chartView);
        chartView.setAdapter(adapter);
        chartView.setOnScrollListener(new ChartScrollListener(this));
        // Read after the adapter is built, since its maxTextWidth sets the chat width.
        chatWidth = adapter.maxTextWidth;

        View.OnClickListener inputClickListener = new InputClickListener(this);
        findViewById(R.id.ay_base_chat_input_phiz).setOnClickListener(inputClickListener);
        voiceToggle.setOnClickListener(inputClickListener);
        sendButton.setOnClickListener(inputClickListener);
        textInput.setOnClickListener(inputClickListener);
        textInput.setOnFocusChangeListener(new InputFocusListener(this));
        textInput.setOnEditorActionListener(new InputEditorListener(this));
        textInput.addTextChangedListener(new InputTextWatcher(this));
        audioButton.setOnLongClickListener(new AudioLongClickListener(this));
        audioButton.setOnTouchListener(new AudioTouchListener(this));

        voicePopup = new VoiceRecordPopup(this);
        voicePopup.setCallback(new AudioRecordListener(this));

        setupEmoticons();

        msgListener = new ChartMsgListener(this);
        // Registered before setupChart; onDestroy removes this same listener.
        messageManager.addListener(msgListener);
        setupChart();
    }

    /**
     * Splits the emoticons into pages of EmoticonSpans.pageSize, one FragmentPhiz and one dot
     * each.
     */
    private void setupEmoticons() {
        List<Integer> ids = EmoticonSpans.listFrameIds(this);
        List<Fragment> pages = new ArrayList<Fragment>();
        for (int i = 0; i < ids.size(); i += EmoticonSpans.pageSize) {
            FragmentPhiz page = new FragmentPhiz();
            // Math.min clips the last page to the ids that remain.
            page.setPhizData(ids.subList(i, Math.min(i + EmoticonSpans.pageSize, ids.size())));
            pages.add(page);
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == 0 ? R.drawable.shape_page_dot_focused : R.drawable.shape_page_dot_normal);
            dot.setPadding(5, 0, 5, 0);
            dotContainer.addView(dot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setFragments(pages);
        emoticonPanel.setAdapter(pagerAdapter);
        emoticonPanel.setOnPageChangeListener(new DotPageListener(this));
    }

    /**
     * Reads the peer from the user_id extra; subclasses call this first and then load their
     * history.
     */
    public void setupChart() {
        // Null for a group chat, in which case only the group key is added to chatManager.
        remoteUserId = getIntent().getStringExtra(ActivityP2pChart.USER_ID_KEY);
        // the screen that opened the chat takes it as read once the chat closes
        setResult(RESULT_OK, new Intent().putExtra(ActivityP2pChart.USER_ID_KEY, remoteUserId));
        // The group key maps to itself.
        chatManager.putString(ActivityMultiChart.MULTI_USER_ID_KEY, ActivityMultiChart.MULTI_USER_ID_KEY);
        if (remoteUserId != null) {
            chatManager.putString(remoteUserId, remoteUserId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener and all queued handler callbacks stops later updates from reaching
        // the destroyed screen.
        messageManager.removeListener(msgListener);
        handler.removeCallbacksAndMessages(null);
        adapter.stopPlayback();
        if (spanAnimator != null) {
            spanAnimator.reset();
        }
    }

    /**
     * Fills the sender's fields, so the peer files the message under this user.
     */
    ChatData buildChatData(ChatData chatData) {
        // The target is the peer in one-to-one mode, otherwise the group key; with no local user,
        // name and icon are left as passed in.
        UserInfoBean localUser = ManageCenter.getInstance().getLocalUser();
        chatData.remoteId = AppConfig.APP_PACKAGE_NAME;
        chatData.targetId = chartMode == ChartMode.P2pChart ? remoteUserId : ActivityMultiChart.MULTI_USER_ID_KEY;
        if (localUser != null) {
            chatData.remoteName = localUser.getNickname();
            chatData.userIconIndex = localUser.picture;
        }
        return chatData;
    }

    void sendChatMessage(ChatData chatData) {
        sendMessage(buildChatData(chatData));
        // Only text-and-emoticon messages clear the input, so a voice or file send keeps any typed
        // text.
        if (chatData.msgType == ChatData.Type.TextAndPhizMsg) {
            textInput.setText("");
        }
    }

    /**
     * One-to-one messages wait for the peer's flag; a group message counts as sent once out.
     */
    void sendMessage(ChatData chatData) {
        boolean sent = chartMode == ChartMode.P2pChart ? messageManager.removeMessage(remoteUserId, chatData)
                : messageManager.addMessage(chatData);
        // A one-to-one send that succeeds leaves sendStatus untouched; a failure, or any group
        // send, sets it to the call's result.
        if (chartMode != ChartMode.P2pChart || !sent) {
            chatData.sendStatus = sent;
        }
        refreshView();
    }

    void resendChat(ChatData chatData) {
        // The flag is cleared before the retry; unlike sendMessage, no refresh follows.
        chatData.sendStatus = null;
        boolean sent = chartMode == ChartMode.P2pChart ? messageManager.updateMessage(remoteUserId, chatData)
                : messageManager.deleteMessage(chatData);
        if (chartMode != ChartMode.P2pChart || !sent) {
            chatData.sendStatus = sent;
        }
    }

    void refreshView() {
        // Does nothing until userId is set.
        if (userId == null) {
            return;
        }
        adapter.setItems(messageManager.getChatHistory(userId));
        // Scrolls to the last message after each reload.
        chartView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Hands the visible rows' spans to the animator.
     */
    void refreshItems() {
        if (spanAnimator == null) {
            return;
        }
        List<SpanAnimator.AnimatedText> texts = new ArrayList<SpanAnimator.AnimatedText>();
        // Clipped to the adapter's count, since the stored window can be larger than the current
        // list.
        int last = Math.min(firstVisibleItem + visibleItemCount, adapter.getCount());
        for (int i = firstVisibleItem; i < last; i++) {
            ChatData data = (ChatData) adapter.getItem(i);
            // Rows that are missing, have no bound view, or hold plain text are skipped.
            if (data == null || data.itemView == null || !(data.getChartMsg() instanceof Spanned)) {
                continue;
            }
            // The text view differs for received and sent rows.
            View text = data.itemView.findViewById(data.isReceiver() ? R.id.item_chart_receiver_msg
                    : R.id.item_chart_sender_msg);
            texts.add(new SpanAnimator.AnimatedText(data.id, text, (Spanned) data.getChartMsg()));
        }
        spanAnimator.update(texts);
    }

    void updateVisibleRange(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        if (spanAnimator != null) {
            // Cleared first so the animator only receives rows from the new window.
            spanAnimator.clear();
        }
        refreshItems();
    }

    void showToast(String text) {
        showShortToast(text);
    }

    public void showMessage(String text) {
        showShortToast(text);
    }

    String getDownloadUrl(String filePath) {
        return String.format(Locale.US, "http://%s:%d%s", ManageCenter.getInstance().getLocalUser().ip,
                NetUtil.getPort(), filePath);
    }

    Rect getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The full display in pixels, anchored at 0,0.
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Puts the emoticon's tag at the cursor, already drawn as its picture.
     */
    @Override
    public void onSelected(int drawableId) {
        // Picks the animated tag when the resource string for this id ends with gifSuffix,
        // otherwise the still picture tag.
        CharSequence tag = getResources().getString(drawableId).endsWith(EmoticonSpans.gifSuffix)
                ? EmoticonSpans.createGifTag(getResources(), drawableId)
                : EmoticonSpans.createDrawableTag(this, drawableId);
        inputLocked = true;
        // Replaces the selected text, or inserts at the cursor when nothing is selected.
        textInput.getText().replace(textInput.getSelectionStart(), textInput.getSelectionEnd(), tag);
        inputLocked = false;
    }

    /**
     * Deletes the emoticon tag before the cursor whole, or else one character.
     */
    @Override
    public void onRemoved(int drawableId) {
        Editable text = textInput.getText();
        int end = textInput.getSelectionStart();
        String before = text.subSequence(0, end).toString();
        // For "hi{/abc}" with the cursor at the end, start is 2, and if "{/abc}" matches
        // emoticonPattern, characters 2 to 8 are deleted as one unit.
        int start = before.lastIndexOf("{/");
        if (before.endsWith("}") && start != -1 && before.substring(start).matches(EmoticonSpans.emoticonPattern)) {
            text.delete(start, end);
        } else {
            // Otherwise a delete key is sent, so one character is removed as if typed.
            inputHelper.sendKey(textInput, KeyEvent.KEYCODE_DEL);
        }
    }
}
