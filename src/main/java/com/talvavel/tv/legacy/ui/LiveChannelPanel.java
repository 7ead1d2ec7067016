/*
 * Builds a semi-transparent side panel with three parts: a fixed column of top-level section
 * buttons, a group list and a channel list, plus a full-width EPG list that replaces all three
 * while a schedule is open. setChannels derives parallel group keys and titles from the channel
 * list and picks a selected group. rebuildVisibleChannels then filters channels into
 * visibleChannels, which both the channel adapter and the visible-EPG requests read. EPG data and
 * status arrive through updateEpg and setEpgStatus and refresh the adapters. A non-null
 * scheduleChannel marks schedule mode, and all user choices and data requests go out through
 * Listener.
 */
package com.talvavel.tv.legacy.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.data.FavoritesStore;

import com.talvavel.tv.legacy.data.Channel;

import uikit.CategoryClickListener;
import uikit.ChannelAdapter;
import uikit.ChannelClickListener;
import uikit.GroupClickListener;
import core.LogoProvider;
import uikit.PanelKeyListener;
import uikit.PanelTask;
import uikit.RowHolder;
import e.Styles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 直播频道侧边层：一级分组与二级频道集中在一个半透明面板内。 */
public final class LiveChannelPanel extends LinearLayout {

  /**
   * Callbacks to the host; onEpgRequested fires every time a schedule is shown or programs are
   * refreshed in schedule mode, even when programs are already cached.
   */
  public interface Listener {
    void onSectionSelected(String section);
    void onChannelSelected(Channel channel);
    void onClose();
    void onVisibleEpgRequested(List<Channel> visibleChannels);
    void onEpgRequested(Channel channel);
  }

  public static final int DEFAULT_FLAGS = 0;
  public final Listener listener;
  public final FavoritesStore favoritesStore;
  public LogoProvider logos;
  /**
   * groupKeys and groupTitles are parallel: index i of one matches index i of the other, and
   * setChannels always clears and refills both together.
   */
  public final ArrayList<String> groupKeys = new ArrayList<String>();
  public final ArrayList<String> groupTitles = new ArrayList<String>();
  /**
   * Filtered subset of channels for selectedGroup; a position in channelList is an index into this
   * list.
   */
  public final ArrayList<Channel> visibleChannels = new ArrayList<Channel>();
  public List<Channel> channels = new ArrayList<Channel>();
  /**
   * Never null, because setChannels maps a null id to an empty string.
   */
  public String selectedChannelId = "";
  public String selectedGroup = "";
  /**
   * Status text per channel id, kept in insertion order so setEpgStatus can evict the oldest
   * entries once there are more than 48.
   */
  public final LinkedHashMap<String, String> epgByChannel = new LinkedHashMap<String, String>();
  /**
   * Non-null exactly while the schedule view is open; closeSchedule and showSchedule are the only
   * places that change it.
   */
  public Channel scheduleChannel;
  public boolean epgLoading;

  public final PanelTask pendingRefresh = new PanelTask(this, 1);
  public final TextView headerView;
  public final LinearLayout contentLayout;
  public final ListView groupList;
  public final ListView channelList;
  public final ListView epgList;
  public final ChannelAdapter channelAdapter = new ChannelAdapter(this, 0); // 频道/节目列表专用适配器。
  public final ChannelAdapter epgAdapter = new ChannelAdapter(this, 2);     // 完整 EPG 列表专用适配器。

  public LiveChannelPanel(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    this.favoritesStore = new FavoritesStore(context);
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(Color.TRANSPARENT);
    setVisibility(GONE);
    setContentDescription("直播频道列表");

    headerView = Styles.label(context, "直播频道", 21, Styles.textPrimary);
    headerView.setPadding(dpToPx(16), dpToPx(12), dpToPx(12), dpToPx(10));
    headerView.setBackgroundColor(0xB30B1320);
    headerView.setVisibility(GONE);
    addView(headerView, new LayoutParams(-1, -2));

    contentLayout = new LinearLayout(context);
    addView(contentLayout, new LayoutParams(-1, 0, 1));

    LinearLayout sections = new LinearLayout(context);
    sections.setOrientation(LinearLayout.VERTICAL);
    sections.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2)); // 压缩一级分组外缘留白。
    sections.setBackgroundColor(0xB30B1320);
    // Section column is 4% of screen width but at least 24dp, e.g. 1920px wide gives 76px.
    int sectionWidth = Math.max(dpToPx(24), (int) (context.getResources().getDisplayMetrics().widthPixels * 0.04f));
    contentLayout.addView(sections, new LayoutParams(sectionWidth, -1));
    String[] sectionTitles = {"直播", "点播", "EMBY", "自定义", "皮肤"};
    for (String title : sectionTitles) {
      TextView button = Styles.button(context, MainActivity.spellOut(title), new CategoryClickListener(this, title, listener, 0));
      button.setContentDescription(title + "入口");
      button.setSingleLine(false);
      Styles.setTextSize(button, 26);
      button.setPadding(0, 0, 0, 0); // 清除默认内边距。
      // The live section is highlighted once at construction; nothing here moves the highlight to
      // another section later.
      button.setTextColor("直播".equals(title) ? 0xFF4ADE80 : Color.WHITE);
      button.setBackgroundDrawable(Styles.tabBackground(context, "直播".equals(title)));
      LayoutParams params = new LayoutParams(-1, 0, 1);
      params.bottomMargin = dpToPx(2); // 各入口平分高度，间隔 2dp。
      sections.addView(button, params);
    }

    groupList = createListView(context);
    groupList.setBackgroundColor(0xB3222D3B);
    groupList.setPadding(dpToPx(4), 0, dpToPx(4), 0);
    contentLayout.addView(groupList, new LayoutParams(dpToPx(124), -1));
    channelList = createListView(context);
    channelList.setBackgroundColor(0xB32A3646);
    channelList.setPadding(dpToPx(3), 0, dpToPx(3), 0);
    channelList.setContentDescription("频道及当前节目");
    contentLayout.addView(channelList, new LayoutParams(0, -1, 1));
    channelList.setAdapter(channelAdapter);
    channelList.setOnScrollListener(new VisibleEpgScrollListener(this));

    // Each list gets its own PanelKeyListener int: 0 for groups, 1 for channels, 2 for the EPG
    // list.
    groupList.setOnItemClickListener(new GroupClickListener(this, DEFAULT_FLAGS));
    groupList.setOnItemSelectedListener(new GroupSelectListener(this));
    groupList.setOnKeyListener(new PanelKeyListener(this, DEFAULT_FLAGS));
    channelList.setOnItemClickListener(new ChannelClickListener(this, listener, DEFAULT_FLAGS));
    channelList.setOnItemSelectedListener(new ChannelSelectListener(this, listener));
    channelList.setOnKeyListener(new PanelKeyListener(this, 1));

    epgList = createListView(context);
    epgList.setBackgroundColor(0xB32A3646);
    epgList.setVisibility(GONE);
    epgList.setAdapter(epgAdapter);
    epgList.setContentDescription("EPG节目单");
    // The EPG list sits directly in the panel, not inside contentLayout, so hiding contentLayout
    // lets it take the whole weighted area.
    addView(epgList, new LayoutParams(-1, 0, 1));
    epgList.setOnKeyListener(new PanelKeyListener(this, 2));

    Styles.applyRole(sections, "panel");
    Styles.applyRole(groupList, "panel");
    Styles.applyRole(channelList, "panel");
    Styles.applyRole(epgList, "panel");
    Styles.applyRole(headerView, "panel");
  }

  /**
   * Refreshes the channel adapter so visible rows are redrawn with the new provider.
   */
  public void setLogos(LogoProvider logos) { this.logos = logos; channelAdapter.notifyDataSetChanged(); }

  /** 关闭节目单后显示面板并刷新频道列表。 */
  public void showAndFocus() {
    // Closing the schedule first restores contentLayout before the list is rebuilt; the PanelTask
    // is posted so it runs after the current layout pass.
    closeSchedule();
    setVisibility(VISIBLE);
    bringToFront();
    rebuildVisibleChannels();
    post(new PanelTask(this, 0));
  }

  /**
   * Returns whether a schedule was open and has now been closed; when none is open nothing changes
   * and focus is left alone.
   */
  public boolean closeSchedule() {
    if (scheduleChannel == null) return false;
    scheduleChannel = null;
    headerView.setVisibility(GONE);
    epgList.setVisibility(GONE);
    contentLayout.setVisibility(VISIBLE);
    channelList.requestFocus();
    return true;
  }

  public void showSchedule() {
    int position = channelList.getSelectedItemPosition();
    // Does nothing when the list has no selection (-1) or the position is stale after a rebuild.
    if (position >= 0 && position < visibleChannels.size()) showSchedule(visibleChannels.get(position));
  }

  public void showSchedule(Channel channel) {
    scheduleChannel = channel;
    // Loading is assumed while the channel has no programs yet; updateEpg or setEpgStatus clears
    // it.
    epgLoading = channel.epg.isEmpty();
    setVisibility(VISIBLE);
    bringToFront();
    headerView.setVisibility(VISIBLE);
    headerView.setText(channel.name + " · 节目单（EPG）");
    contentLayout.setVisibility(GONE);
    epgList.setVisibility(VISIBLE);
    epgAdapter.notifyDataSetChanged();
    epgList.requestFocus();
    long now = System.currentTimeMillis();
    // Selects the first program whose end lies after now, which is the current or next one; if
    // every program has ended, the selection is left unchanged.
    for (int index = 0; index < channel.epg.size(); index++) {
      if (channel.epg.get(index).endEpochMs > now) { epgList.setSelection(index); break; }
    }
    listener.onEpgRequested(channel);
  }

  public void updateEpg(String channelId, List<EpgProgram> epg) {
    boolean changed = false;
    for (Channel channel : channels) {
      // Lists are compared by reference, so passing the same list again counts as unchanged. Every
      // channel with a matching id is updated, including duplicates.
      if (channel.id.equals(channelId) && channel.epg != epg) {
        channel.epg = epg;
        changed = true;
      }
    }
    if (scheduleChannel != null && scheduleChannel.id.equals(channelId)) {
      // Also counts as a change when the loading flag was still set, so the loading row is
      // replaced even if the list is identical.
      changed |= epgLoading || scheduleChannel.epg != epg;
      scheduleChannel.epg = epg;
      epgLoading = false;
      if (changed) epgAdapter.notifyDataSetChanged();
    }
    if (changed) channelAdapter.notifyDataSetChanged();
  }

  public void refreshPrograms() {
    channelAdapter.notifyDataSetChanged();
    epgAdapter.notifyDataSetChanged();
    // In schedule mode only the open channel is requested; otherwise the rows currently on screen
    // are requested.
    if (scheduleChannel != null) { listener.onEpgRequested(scheduleChannel); return; }
    requestVisibleEpg();
  }

  /**
   * Text size in sp derived from row height. For example, a 1080px-high screen with scaledDensity
   * 2 gives a 108px row, a 71.28px target, and 35.64 × 0.765 ≈ 27.3sp, all clamped to 18–32.
   */
  public final float computeEpgTextSize() {
    Resources resources = getResources();
    float rowPixels = resources.getDisplayMetrics().heightPixels / 10f;
    float target = rowPixels * 0.66f;
    float size = target / resources.getDisplayMetrics().scaledDensity * 0.765f;
    return Math.max(18f, Math.min(32f, size));
  }

  public void refreshStyle() {
    Styles.restyle(this);
    // Reapplies the current channels so group widths are remeasured with the new text size and the
    // visible list is rebuilt.
    setChannels(channels, selectedChannelId);
    channelAdapter.notifyDataSetChanged();
    epgAdapter.notifyDataSetChanged();
  }

  public void setChannels(List<Channel> channels, String selectedId) {
    this.channels = channels;
    this.selectedChannelId = selectedId == null ? "" : selectedId;
    LinkedHashMap<String, String> unique = new LinkedHashMap<String, String>();
    // Re-putting an existing key overwrites its title but keeps its first position, so groups
    // appear in first-seen order with the last title seen. Channels with an empty group name get a
    // fallback title.
    for (Channel channel : this.channels) unique.put(groupKeyOf(channel), channel.group.length() == 0 ? "其他频道" : channel.group);
    // Favorites is always added last, so it is the final group entry.
    unique.put("__favorites__", "我的收藏");
    groupKeys.clear();
    groupTitles.clear();
    for (Map.Entry<String, String> entry : unique.entrySet()) {
      groupKeys.add(entry.getKey());
      groupTitles.add(entry.getValue());
    }
    // If the current group is empty or missing, the selected channel's group is tried first, then
    // the first channel's group while selectedGroup is still not among the groups.
    if (selectedGroup.length() == 0 || !groupKeys.contains(selectedGroup)) {
      for (Channel channel : this.channels) {
        if (channel.id.equals(selectedChannelId)) { selectedGroup = groupKeyOf(channel); break; }
      }
      if (!groupKeys.contains(selectedGroup) && !this.channels.isEmpty()) selectedGroup = groupKeyOf(this.channels.get(0));
    }

    Paint paint = new Paint();
    // Converts the sp size to pixels so measureText returns pixel widths.
    paint.setTextSize(computeEpgTextSize() * Styles.textScale * getResources().getDisplayMetrics().scaledDensity);
    float maxWidth = 0;
    for (String title : groupTitles) maxWidth = Math.max(maxWidth, paint.measureText(title));
    // Widest title plus 16dp, clamped to 82–200dp. For example, a 150px title at density 2 gives
    // 182px, which lies within the 164–400px bounds.
    int width = Math.min(dpToPx(200), Math.max(dpToPx(82), dpToPx(16) + (int) maxWidth));
    LayoutParams params = (LayoutParams) groupList.getLayoutParams();
    params.width = width;
    groupList.setLayoutParams(params);
    // A new group adapter is created on every call; indexOf returns -1 when selectedGroup is not
    // among the keys.
    groupList.setAdapter(new ChannelAdapter(this, 1));
    groupList.setSelection(groupKeys.indexOf(selectedGroup));
    rebuildVisibleChannels();
  }

  public final void selectGroup(int position) {
    // Out-of-range positions and reselecting the current group return early, which avoids a
    // needless rebuild.
    if (position < 0 || position >= groupKeys.size() || groupKeys.get(position).equals(selectedGroup)) return;
    selectedGroup = groupKeys.get(position);
    ((BaseAdapter) groupList.getAdapter()).notifyDataSetChanged();
    rebuildVisibleChannels();
  }

  public final void rebuildVisibleChannels() {
    visibleChannels.clear();
    // Stays 0 when the selected channel is not in the filtered list, so the first row is selected.
    int targetPosition = 0;
    for (Channel channel : channels) {
      if ("__favorites__".equals(selectedGroup)) {
        // 收藏状态以 JSON 对象形式保存在偏好设置中，每次重新读取。
        JSONObject favorites;
        try {
          // Reparsed for each channel; unreadable JSON yields an empty object, so no channel
          // counts as a favorite.
          favorites = new JSONObject(favoritesStore.prefs.getString("live_favorites", "{}"));
        } catch (Exception e) {
          favorites = new JSONObject();
        }
        if (!favorites.optBoolean(channel.id, false)) continue;
      } else if (selectedGroup.length() > 0 && !selectedGroup.equals(groupKeyOf(channel))) continue;
      if (channel.id.equals(selectedChannelId)) targetPosition = visibleChannels.size();
      visibleChannels.add(channel);
    }
    channelAdapter.notifyDataSetChanged();
    channelList.setSelection(targetPosition);
  }

  public final void requestVisibleEpg() {
    // Skips the request unless the panel and the channel columns are shown and the list has laid
    // out rows.
    if (getVisibility() != VISIBLE || contentLayout.getVisibility() != VISIBLE || channelList.getChildCount() == 0) return;
    int first = Math.max(0, channelList.getFirstVisiblePosition());
    // At most 12 rows and never past the end. For example, first = 30 with 8 children and 35
    // channels gives limit 35, so channels 30–34 are sent.
    int limit = Math.min(visibleChannels.size(), first + Math.min(12, channelList.getChildCount()));
    if (first >= limit) return;
    // Copied so that later clears of visibleChannels cannot alter the list handed to the listener.
    listener.onVisibleEpgRequested(new ArrayList<Channel>(visibleChannels.subList(first, limit)));
  }

  public void setEpgStatus(String channelId, String status) {
    // An unchanged status returns early without a redraw; status must be non-null.
    if (status.equals(epgByChannel.get(channelId))) return;
    epgByChannel.put(channelId, status);
    while (epgByChannel.size() > 48) epgByChannel.remove(epgByChannel.keySet().iterator().next());
    channelAdapter.notifyDataSetChanged();
    if (scheduleChannel != null && scheduleChannel.id.equals(channelId)) {
      // The loading flag follows whether the status starts with the loading prefix.
      epgLoading = status.startsWith("正在加载");
      epgAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Precedence: a stored non-empty status first, then the loading text when there are no programs,
   * otherwise the no-information text.
   */
  public static String epgStatusText(LiveChannelPanel host, Channel channel) {
    String status = host.epgByChannel.get(channel.id);
    if (status != null && status.length() > 0) return status;
    if (channel.epg.isEmpty()) return "正在加载节目单…";
    return "当前时段暂无节目信息";
  }

  public static View bindItemView(LiveChannelPanel host, View convertView, String title, String secondary, boolean indicator, boolean active) {
    View row;
    RowHolder holder;
    if (convertView == null) {
      LinearLayout layout = new LinearLayout(host.getContext());
      row = layout;
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(host.dpToPx(10), host.dpToPx(8), host.dpToPx(10), host.dpToPx(8));
      holder = new RowHolder();
      // The size chosen here is only initial; setTextSizeSp below overwrites it on every bind.
      holder.title = Styles.label(host.getContext(), "", active ? 16 : 20, Styles.textPrimary);
      holder.title.setSingleLine();
      holder.title.setEllipsize(TextUtils.TruncateAt.END);
      holder.subtitle = Styles.label(host.getContext(), "", 13, Styles.textSecondary);
      holder.subtitle.setMaxLines(2);
      holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
      layout.addView(holder.title);
      layout.addView(holder.subtitle);
      row.setTag(holder);
    } else {
      row = convertView;
      holder = (RowHolder) row.getTag();
    }
    // Row height is a tenth of screen height but at least 42dp, e.g. 108px on a 1080px-high
    // screen.
    int height = Math.max(host.dpToPx(42), host.getResources().getDisplayMetrics().heightPixels / 10);
    row.setLayoutParams(new AbsListView.LayoutParams(-1, height));
    row.setBackgroundDrawable(Styles.tabBackground(host.getContext(), indicator));
    Styles.setTextSize(holder.title, active ? host.computeEpgTextSize() : 22f);
    holder.title.setGravity(active ? Gravity.CENTER : Gravity.LEFT);
    holder.title.setText(title);
    holder.title.setTextColor(indicator ? 0xFFFDE047 : Styles.textPrimary);
    holder.subtitle.setText(secondary);
    // Empty secondary text hides the subtitle so the title is centred alone; secondary must be
    // non-null.
    holder.subtitle.setVisibility(secondary.length() == 0 ? GONE : VISIBLE);
    return row;
  }

  public static String groupKeyOf(Channel channel) {
    // The "group:" prefix keeps group keys apart from the favorites key; groupId is preferred over
    // the name, e.g. an empty groupId with group "News" yields "group:News".
    return "group:" + (channel.groupId.length() > 0 ? channel.groupId : channel.group);
  }

  public final int dpToPx(float dp) { return Styles.dp(getContext(), dp); }

  public static ListView createListView(Context context) {
    ListView listView = new ListView(context);
    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setVerticalScrollBarEnabled(false);
    listView.setSelector(android.R.color.transparent);
    listView.setCacheColorHint(Color.TRANSPARENT);
    // Rows are not focusable, so the ListView itself keeps selection and receives key events.
    listView.setItemsCanFocus(false);
    return listView;
  }
}
