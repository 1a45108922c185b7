/*
 * Base class for the paged media listings reached from the main submenu. Each subclass sets its
 * item type in the constructor and implements getContent with one client call. onEnter pushes the
 * name for that type onto the breadcrumb, hides the sort button and loads the stored page. The
 * reply installs the submenu if needed, shows the VOD grid, stores the page number it returned and
 * updates the pagination buttons and flags. doTransition maps a chosen MenuItem's type to the
 * matching subclass from the injector and enters it through the state manager.
 */
package com.fenbevan.tv.state;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.api.domain.MenuItem;
import com.fenbevan.tv.DorrilioActivity;
import com.fenbevan.tv.adapters.MainSubmenuAdapter;
import com.fenbevan.tv.adapters.MediaListAdapter;
import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public abstract class RatedContentState extends AbstractState {

    @Inject protected EtvRestClient mClient;
    @Inject protected Context context;
    protected State parent = null;

    /**
     * Every request asks for 20 items per page.
     */
    private int perPage = 20;

    public State getParent() {
        return parent;
    }
    public void onExit() {
        // Pops the label pushed in onEnter; onEnter pushes even when returning, so each enter is
        // paired with this pop.
        Ln.i("Exited" + this.getClass().getSimpleName() + " state");
        ((DorrilioActivity)context).getBreadCrumb().pop();
    }
    public void doTransition( Object event ) {

        Ln.i( this.getClass().getSimpleName() + "state transition to " + event + " " + event.getClass().toString() );

        // The event must be a MenuItem or the cast throws ClassCastException; types with no case
        // fall to default and nothing is entered.
        MenuItem item = (MenuItem)event;

        Injector i = RoboGuice.getInjector(context);
        switch( item.getType() ) {
            case EditorsChoice:
                stateManager.enter(i.getInstance(MainEditorsChoiceState.class));
                break;
            case Featured:
                stateManager.enter(i.getInstance(MainFeaturedState.class));
                break;
            case Top100:
                stateManager.enter(i.getInstance(MainTop100State.class));
                break;
            case Top7:
                stateManager.enter(i.getInstance(MainTop7State.class));
                break;
            case NewArrivals:
                stateManager.enter(i.getInstance(MainNewArrivalsState.class));
                break;
            case WatchedNow:
                stateManager.enter(i.getInstance(MainWatchedNowState.class));
                break;
            case PersonalRecs:
                stateManager.enter(i.getInstance(MainPersonalRecsState.class));
                break;
            default:
                break;
        }

    }
    @Override
    public void onEnter( boolean isReturning ) {

        final DorrilioActivity activity = (DorrilioActivity)context;
        activity.getBreadCrumb().push((MenuItem.menuNames.get(getItemType())));
        // hide sort button
        activity.getSortButton().setVisibility(View.GONE);

        // Uses the stored page, so re-entering shows the page last shown.
        loadContent(page, perPage);
    }

    /**
     * Replaces the menu adapter only when it is not already a MainSubmenuAdapter, so moving
     * between sibling listings keeps the existing menu instead of rebuilding it.
     */
    private void initMenu(DorrilioActivity activity) {
        ListAdapter adapter = activity.getMenuListView().getAdapter();
        if (!(adapter instanceof MainSubmenuAdapter)) {
            MainSubmenuAdapter mainMenuAdapter = new MainSubmenuAdapter(activity);
            activity.showMenu();
            activity.getMenuListView().setAdapter( mainMenuAdapter );
        }
    }

    private MenuItem.ItemType itemType;


    public MenuItem.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(MenuItem.ItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * Subclasses pass the callback straight to their client call; loadContent's callback does all
     * the UI work.
     */
    protected abstract void getContent( int page, int perPage, ApiCallback<ItemPage<Media>> callback );

    private void loadContent( int page, int perPage ) {
        final DorrilioActivity activity = (DorrilioActivity)context;
        getContent( page, perPage, new ApiCallback<ItemPage<Media>>() {

            public void onSuccess( ItemPage<Media> data) {
                initMenu(activity);
                activity.showVod();
                // The page comes from the response, not the request: at page 3, nextPage asks for
                // 4 and the field becomes 4 only when that reply arrives.
                RatedContentState.this.page = data.getPage();
                MediaListAdapter mediaListAdapter = new MediaListAdapter( activity, data.getItems(), activity.getImageLoader() );
                activity.getMediaGridView().setAdapter( mediaListAdapter );
                activity.setPaginationInfo(data.getPage(), data.getPages());
                // The buttons follow hasNext and hasPrev, which keeps nextPage and prevPage from
                // being pressed past the first or last page.
                activity.getNextPageBtn().setEnabled( data.hasNext() );
                activity.getPrevPageBtn().setEnabled( data.hasPrev() );
                activity.setHasPreviousPage( data.hasPrev() );
                activity.setHasNextPage( data.hasNext() );
            }

            public void onFailure( Throwable e ) {
                // On failure the grid, the buttons and the stored page stay unchanged.
                e.printStackTrace();
            }
        } );
    }

    private int page = 1;

    @Override public void nextPage() {
        // The page number changes only once the page has arrived, so a failed load keeps the shown one.
        loadContent( page + 1, perPage );
    }

    @Override public void prevPage() {
        // Called from the first page this would ask for page 0; the disabled previous button keeps
        // that from the UI.
        loadContent( page - 1, perPage );
    }


}
