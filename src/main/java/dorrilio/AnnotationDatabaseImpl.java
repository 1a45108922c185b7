/*
 * Fills precomputed injection metadata into collections supplied by the caller. The field and
 * method maps are nested three levels: annotation class name, then declaring class name, then a
 * set of member names. fillBindableClasses lists the type names involved in injection.
 * fillClassesContainingInjectionPointSet lists exactly the union of the declaring classes named in
 * the field and method maps.
 */
package dorrilio;

import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
  /**
   * For each annotation, this looks up the inner map and creates it only when absent, so entries
   * for other classes that are already in the caller's map survive. Each class then gets a fresh
   * set through put, which replaces rather than merges any earlier set for that class under the
   * same annotation. For example, an existing Inject entry AbstractState→{x} ends up as
   * AbstractState→{stateManager}.
   */
  @Override
  public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> map) {
    Map<String, Set<String>> innerMap0;
    Set<String> sureInnerSet0;
    Set<String> buf;
    // Field names listed under this key are those marked with Guice's Inject annotation.
    innerMap0 = map.get("com.google.inject.Inject");
    if(innerMap0 == null) {
      innerMap0 = new HashMap<String, Set<String>>();
      map.put("com.google.inject.Inject", innerMap0);
    }
    sureInnerSet0 = new HashSet<String>();
    sureInnerSet0.add("stateManager");
    innerMap0.put("com.fenbevan.tv.state.AbstractState", sureInnerSet0);
    buf = new HashSet<String>();
    buf.add("stateManager");
    buf.add("context");
    innerMap0.put("com.fenbevan.tv.state.ChannelListState", buf);
    buf = new HashSet<String>();
    buf.add("stateManager");
    buf.add("context");
    innerMap0.put("com.fenbevan.tv.state.ChannelGenreState", buf);
    buf = new HashSet<String>();
    buf.add("mClient");
    buf.add("context");
    innerMap0.put("com.fenbevan.tv.state.CatalogState", buf);
    buf = new HashSet<String>();
    buf.add("requestQueue");
    innerMap0.put("com.fenbevan.tv.auth.ByDeviceCodeActivity", buf);
    buf = new HashSet<String>();
    buf.add("requestQueue");
    innerMap0.put("com.fenbevan.tv.auth.ByDealerCodeActivity", buf);
    buf = new HashSet<String>();
    buf.add("mClient");
    buf.add("requestQueue");
    innerMap0.put("com.fenbevan.tv.EtvActivity", buf);
    buf = new HashSet<String>();
    buf.add("mClient");
    buf.add("context");
    innerMap0.put("com.fenbevan.tv.state.LiveChannelListState", buf);
    buf = new HashSet<String>();
    buf.add("stateManager");
    innerMap0.put("com.fenbevan.tv.DorrilioActivity", buf);
    buf = new HashSet<String>();
    buf.add("mClient");
    buf.add("context");
    innerMap0.put("com.fenbevan.tv.state.RatedContentState", buf);
    // ByDeviceCodeActivity and DorrilioActivity also appear under Inject; each annotation has
    // its own inner map, so both sets stand.
    innerMap0 = map.get("roboguice.inject.InjectView");
    // The same get-or-create step as for Inject, so an InjectView map already held by the caller
    // gains entries instead of being replaced.
    if(innerMap0 == null) {
      innerMap0 = new HashMap<String, Set<String>>();
      map.put("roboguice.inject.InjectView", innerMap0);
    }
    // Each name in these sets is a field of the declaring class, such as MediaDetailsActivity
    // here, rather than a view id.
    sureInnerSet0 = new HashSet<String>();
    sureInnerSet0.add("mediaFivestarBtn");
    sureInnerSet0.add("mediaUnbookmarkBtn");
    sureInnerSet0.add("buttonHelp");
    sureInnerSet0.add("titleView");
    sureInnerSet0.add("starsView");
    sureInnerSet0.add("infoView");
    sureInnerSet0.add("watchBtn");
    sureInnerSet0.add("previewBtn");
    sureInnerSet0.add("descView");
    sureInnerSet0.add("thumbView");
    sureInnerSet0.add("otherServerBtn");
    sureInnerSet0.add("watchStatusView");
    sureInnerSet0.add("continuousPlayBtn");
    sureInnerSet0.add("mediaBookmarkBtn");
    sureInnerSet0.add("resumeBtn");
    sureInnerSet0.add("settingsBtn");
    innerMap0.put("com.fenbevan.tv.MediaDetailsActivity", sureInnerSet0);
    buf = new HashSet<String>();
    buf.add("multicoloredText");
    buf.add("txtStatus");
    buf.add("txtDeviceCode");
    buf.add("btnGetNewCode");
    innerMap0.put("com.fenbevan.tv.auth.ByDeviceCodeActivity", buf);
    buf = new HashSet<String>();
    buf.add("msg2");
    buf.add("msg1");
    innerMap0.put("com.fenbevan.tv.auth.AuthActivity", buf);
    buf = new HashSet<String>();
    buf.add("paginationText");
    buf.add("menuListView");
    buf.add("liveChannelListView");
    buf.add("mainMenu");
    buf.add("bookmarksBtn");
    buf.add("newBtn");
    buf.add("channelsBtn");
    buf.add("searchBtn");
    buf.add("watchHistoryBtn");
    buf.add("liveBtn");
    buf.add("mainPageBtn");
    buf.add("archiveChannelsBtn");
    buf.add("filterBtn");
    buf.add("breadCrumb");
    buf.add("versionText");
    buf.add("nextPageBtn");
    buf.add("prevPageBtn");
    buf.add("liveHelpText");
    buf.add("timezoneBtn");
    buf.add("mediaGridView");
    buf.add("settingsBtn");
    buf.add("archiveBtn");
    // DorrilioActivity has the largest set here, with 22 field names, in addition to its single
    // stateManager entry under Inject.
    innerMap0.put("com.fenbevan.tv.DorrilioActivity", buf);
    buf = new HashSet<String>();
    buf.add("videoView");
    innerMap0.put("com.fenbevan.tv.VideoActivity", buf);
    buf = new HashSet<String>();
    buf.add("childrenView");
    buf.add("childPaginator");
    buf.add("nextPageBtn");
    buf.add("prevPageBtn");
    innerMap0.put("com.fenbevan.tv.ContainerDetailsActivity", buf);
    buf = new HashSet<String>();
    buf.add("watchBtn");
    buf.add("prevBtn");
    buf.add("mediaUnbookmarkBtn");
    buf.add("paginationView");
    buf.add("thumbView");
    buf.add("otherServerBtn");
    buf.add("buttonHelp");
    buf.add("mediaBookmarkBtn");
    buf.add("titleView");
    buf.add("nextBtn");
    buf.add("liveScheduleView");
    innerMap0.put("com.fenbevan.tv.LiveChannelDetailsActivity", buf);
  }
  /**
   * Nothing is added, so no class is recorded as having an annotated constructor.
   */
  @Override
  public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> map) {
  }
  @Override
  public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> map) {
    Map<String, Set<String>> innerMap0;
    Set<String> sureInnerSet0;
    // Provider methods are keyed by the Provides annotation in the same three-level layout as the
    // field map.
    innerMap0 = map.get("com.google.inject.Provides");
    if(innerMap0 == null) {
      innerMap0 = new HashMap<String, Set<String>>();
      map.put("com.google.inject.Provides", innerMap0);
    }
    sureInnerSet0 = new HashSet<String>();
    // Each entry has the form methodName:parameterTypes; this one is a method named requestQueue
    // that takes a single Context.
    sureInnerSet0.add("requestQueue:android.content.Context");
    innerMap0.put("com.fenbevan.tv.config.MainModule", sureInnerSet0);
  }
  @Override
  public void fillBindableClasses(HashSet<String> set) {
    // The type names listed here include the declared types of the injected fields and views
    // above, for example VideoView for VideoActivity's videoView.
    set.add("android.content.Context");
    set.add("com.fenbevan.api.EtvRestClient");
    set.add("android.widget.GridView");
    set.add("com.android.volley.RequestQueue");
    set.add("com.android.volley.toolbox.NetworkImageView");
    set.add("android.widget.RadioButton");
    set.add("com.fenbevan.tv.image.NetworkImageView");
    set.add("android.widget.RadioGroup");
    set.add("com.fenbevan.tv.ui.BreadcrumbView");
    set.add("android.widget.TextView");
    set.add("com.fenbevan.tv.state.StateManager");
    set.add("android.widget.Button");
    set.add("android.view.View");
    set.add("android.app.Activity");
    set.add("android.widget.VideoView");
    // Each FragmentManager type is added only when FragmentUtil reports that its fragment classes
    // are available, so a build with only one fragment library lists only that manager.
    if (FragmentUtil.hasNative) {
      set.add("android.app.FragmentManager");
    }
    if (FragmentUtil.hasSupport) {
      set.add("android.support.v4.app.FragmentManager");
    }
  }
  @Override
  public void fillClassesContainingInjectionPointSet(HashSet<String> set) {
    // All 16 entries are the union of the declaring classes used above. MainModule appears only
    // because of its Provides method, and AuthActivity, VideoActivity, MediaDetailsActivity,
    // ContainerDetailsActivity and LiveChannelDetailsActivity appear only because of InjectView
    // fields.
    set.add("com.fenbevan.tv.state.AbstractState");
    set.add("com.fenbevan.tv.MediaDetailsActivity");
    set.add("com.fenbevan.tv.state.ChannelListState");
    set.add("com.fenbevan.tv.state.CatalogState");
    set.add("com.fenbevan.tv.auth.ByDeviceCodeActivity");
    set.add("com.fenbevan.tv.EtvActivity");
    set.add("com.fenbevan.tv.config.MainModule");
    set.add("com.fenbevan.tv.state.RatedContentState");
    set.add("com.fenbevan.tv.state.ChannelGenreState");
    set.add("com.fenbevan.tv.auth.AuthActivity");
    set.add("com.fenbevan.tv.auth.ByDealerCodeActivity");
    set.add("com.fenbevan.tv.state.LiveChannelListState");
    set.add("com.fenbevan.tv.DorrilioActivity");
    set.add("com.fenbevan.tv.VideoActivity");
    set.add("com.fenbevan.tv.ContainerDetailsActivity");
    set.add("com.fenbevan.tv.LiveChannelDetailsActivity");
  }
}
