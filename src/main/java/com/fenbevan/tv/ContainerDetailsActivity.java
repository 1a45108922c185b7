/*
 * Shows one media item beside a paged grid of children, loaded perPage at a time from the client
 * and requested sorted by series_num descending. parseIntent reads the parent id, type and
 * continuous-play flag. setContent then picks the starting page: page 1 for a container, its last
 * page when opened by a parent's continuous play, or the page holding the item for anything else.
 * Paging buttons and D-pad keys at the grid edges change the shared page field and reload through
 * getChildren, wrapping at both ends. In continuous play, each ended playback steps one grid index
 * back, crossing pages and entering nested containers, and at the top of the list it hands
 * RESULT_OK back to the screen that opened it.
 */
package com.fenbevan.tv;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.adapters.MediaChildrenAdapter;
import com.fenbevan.tv.video.player.VideoPlayer;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ContainerDetailsActivity extends MediaDetailsActivity {

    @InjectView(R.id.childrenListView)
    GridView childrenView;

    @InjectView(R.id.childPaginator)
    TextView childPaginator;

    @InjectView(R.id.nextPageBtn)
    Button nextPageBtn;

    @InjectView(R.id.prevPageBtn)
    Button prevPageBtn;

    /**
     * Read from the intent, where a missing value becomes 0. For a non-container screen with a
     * non-zero parent, getChildren lists the parent's children instead of mediaId's.
     */
    private Long parentId;
    private Media.MediaType mType;
    /**
     * Memo of star drawable ids keyed by total, filled by getStarResourceId.
     */
    private SparseIntArray resCache = new SparseIntArray();

    /**
     * 1-based page that every getChildren call loads, so callers change it first and then reload.
     */
    int page = 1;
    /**
     * Page and grid index of the item last opened or played; onActivityResult steps back from
     * these in continuous play.
     */
    int currentMediaPage;
    int currentMediaPosition;
    int perPage = 20;
    int totalPages = 0;
    /**
     * Set by the continuous-play button or inherited from the intent, and cleared by the watch
     * button. It decides whether an ended playback advances.
     */
    boolean isContinuousPlay = false;
    /**
     * Set only from the intent, when a parent's continuous play opened this screen. Such a screen
     * starts on its last page and returns RESULT_OK once the list is done.
     */
    boolean parentContinuousPlay = false;

    /**
     * Copied from the last loaded page and false before the first load, so an early next press
     * goes to page 1.
     */
    private boolean hasPreviousPage = false;
    private boolean hasNextPage = false;
    /**
     * Set by D-pad up on the first row, so that the next load selects the end of the new page;
     * cleared once used.
     */
    private boolean pageUpPressed = false;
    /**
     * When set, a non-container item opens on page 1 rather than on its own page.
     */
    private boolean isNew = false;

    @Override
    protected int getLayoutId() {
        return R.layout.containerdetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void parseIntent() {
        super.parseIntent();

        Bundle extras = getIntent().getExtras();
        parentId = extras.getLong("mediaParent");

        // Both flags start from the same extra; only isContinuousPlay is changed later by the
        // buttons.
        isContinuousPlay = parentContinuousPlay = extras.getBoolean("continuousPlay", false);
        mType = (Media.MediaType) extras.get("mediaType");
        isNew = extras.getBoolean("isNew", false);

    }

    @Override
    protected void setContent() {
        Ln.i("MediaType: %s", mType);
        // A container lists its own children; any other item lists its parent's, with itself
        // selected.
        if (mType == Media.MediaType.Container) {

            super.setContent();
            Log.d("EtvRestClient 2", "page=" + page + ", isnew=" + isNew);
            if (!parentContinuousPlay) {
                getChildren();
            } else {
                // The child count is needed to find the last page, so the container is fetched
                // before any children are loaded.
                mClient.getMediaById(mediaId, new ApiCallback<Media>() {

                    @Override
                    public void onSuccess(Media object) {
                        // last page of the children list
                        page = (int) Math.floor(object.childrenCount / perPage);
                        // For example 45 children give floor(45 / 20) = 2, and the remainder 5
                        // raises this to 3; 40 children stay at 2.
                        if (object.childrenCount % perPage != 0) {
                            page ++ ;
                        }

                        Ln.i("Page: %d", page);

                        getChildren(new Runnable(){

                            @Override
                            public void run() {
                                // -1 resolves to the last cell of that page, so play starts from
                                // the end of the grid and moves up.
                                launchVideoAtPosition(-1);
                            }
                        });
                    }
                });
            }

        } else {

            mClient.getMediaById(mediaId, new ApiCallback<Media>() {

                @Override
                public void onSuccess(final Media media) {
                    // The item is shown first; the parent is fetched only to learn how many
                    // siblings there are.
                    displayContent(media);

                    mClient.getMediaById(parentId, new ApiCallback<Media>() {

                        @Override
                        public void onSuccess(Media parent) {
                            int position = ContainerDetailsActivity.this.currentMedia.seriesNum;
                            int count = parent.childrenCount;

                            // With descending order, seriesNum equal to count lands on page 1
                            // index 0, and seriesNum 1 of 45 gives page 44 / 20 + 1 = 3 and index
                            // 44 % 20 = 4.
                            page = (count - position) / perPage + 1;

                            Ln.i("Page: %d", page);

                            currentMediaPage = page;
                            // Page and index of the current item within its page, for example
                            // count 45 and seriesNum 30 give page (45 - 30) / 20 + 1 = 1 and index
                            // (45 - 30) % 20 = 15.
                            currentMediaPosition = (count - position) % perPage;

                            Log.d("EtvRestClient 1", "page=" + page + ", isnew=" + isNew);
                            // Only the page is reset, so the index computed above is still used
                            // for the selection on page 1.
                            if (isNew) {
                                page = 1;
                                currentMediaPage = 1;
                            }

                            getChildren(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs after the adapter for the page is set, so the index
                                    // refers to the loaded items.
                                    childrenView.setSelection(currentMediaPosition);
                                }
                            });

                        }
                    });
                }
            });

        }
    }

    @Override
    protected void setButtonHandlers() {
        super.setButtonHandlers();
        watchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A single play clears the flag, so the player's return does not start the next
                // item.
                isContinuousPlay = false;
                launchVideo(false,false);
            }
        });

        nextPageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Past the last page wraps to page 1.
                if (hasNextPage) {
                    page++;
                } else {
                    page = 1;
                }
                getChildren();
            }
        });

        prevPageBtn.setOnClickListener((v) -> {
            // Before page 1 wraps to totalPages, which is known only after a page has loaded.
            if (hasPreviousPage) {
                page--;
            } else {
                page = totalPages;
            }
            getChildren();
        });

        childrenView.setOnItemClickListener((adapterView, view, i, l) -> {
            Media item = (Media)adapterView.getItemAtPosition(i);
            // Records where the chosen item sits, so continuous play can step on from it.
            currentMediaPage = page;
            currentMediaPosition = i;

            // Playable items are shown in place. Containers open another details screen, started
            // without a result and without the continuous-play flag.
            if (item.getType() == Media.MediaType.MediaObject) {
                displayContent(item);
            } else {
                Intent intent = new Intent(ContainerDetailsActivity.this, ContainerDetailsActivity.class);
                intent.putExtra("mediaId", item.id);
                intent.putExtra("mediaParent", item.parent);
                intent.putExtra("mediaType", item.type);
                intent.putExtra("mediaChildrenCount", item.childrenCount);
                startActivity(intent);
            }

        });

        childrenView.setOnKeyListener((view, i, keyEvent) -> {
            // D-pad down on the last row pages forward, and up on the first row pages back. For
            // example, 20 items in 4 columns make indexes 16–19 the last row and 0–3 the first;
            // other keys go to the grid.
            int selected = childrenView.getSelectedItemPosition();
            int count = childrenView.getCount();
            int numColumns = childrenView.getNumColumns();

            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (selected >= count - numColumns) {
                    if (hasNextPage) {
                        page++;
                    } else {
                        page = 1;
                    }
                    getChildren();
                    // Returning true consumes the key, so focus stays in the grid while the next
                    // page loads.
                    return true;
                }
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (selected < numColumns) {
                    if (hasPreviousPage) {
                        page--;
                    } else {
                        page = totalPages;
                    }
                    pageUpPressed = true;
                    getChildren();
                    return true;
                }
            }

            return false;
        });

        // Sets the flag before launching, so onActivityResult advances once playback ends.
        continuousPlayBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isContinuousPlay = true;
                launchVideo(false,false);
            }
        });
    }

    @Override
    protected void onInBookmarks(boolean isBookmarked, Media media) {
        super.onInBookmarks(isBookmarked, media);

        // Focus routing here applies only to containers; other items keep the watch-button links
        // set in displayContent.
        if (media.type != Media.MediaType.Container) return;

        // Right from the grid and up from the description go to whichever bookmark button is
        // showing.
        if (isBookmarked) {
            childrenView.setNextFocusRightId(mediaUnbookmarkBtn.getId());
            descView.setNextFocusUpId(mediaUnbookmarkBtn.getId());
        } else {
            childrenView.setNextFocusRightId(mediaBookmarkBtn.getId());
            descView.setNextFocusUpId(mediaBookmarkBtn.getId());
        }
    }

    @Override
    protected void displayContent(Media item) {

        super.displayContent(item);

        if (item.type == Media.MediaType.Container) {
            Button mediaBtn = mediaBookmarkBtn;

            // A hidden bookmark button means the unbookmark button is in use, so focus is routed
            // to it.
            if (mediaBookmarkBtn.getVisibility() != View.VISIBLE) {
                mediaBtn = mediaUnbookmarkBtn;
            }

            childrenView.setNextFocusRightId(mediaBtn.getId());
            descView.setNextFocusUpId(mediaBtn.getId());
        } else  {
            // A playable item shows the continuous-play button and routes focus to watch.
            continuousPlayBtn.setVisibility(View.VISIBLE);
            childrenView.setNextFocusRightId(watchBtn.getId());
            descView.setNextFocusUpId(watchBtn.getId());
        }
    }

    private void getChildren() {
        getChildren(() -> {

        });
    }

    private void getChildren(Runnable callback) {
        Long id = mediaId;

        // A non-container screen with a non-zero parent requests its parent's children. A
        // container, or a parent of 0, requests mediaId's own.
        if (parentId != null && parentId != 0) {
            if (mType != Media.MediaType.Container) {
                id = parentId;
            }
        }

        // The request uses the shared page and perPage, so the page must be set before the call.
        mClient.getMediaChildren(id, page, perPage, "series_num", "desc", "simple", new ApiCallback<ItemPage<Media>>() {

            @Override
            public void onSuccess(ItemPage<Media> object) {
                // Each load builds a new adapter and replaces the grid contents.
                MediaChildrenAdapter adapter = new MediaChildrenAdapter(ContainerDetailsActivity.this, object.getItems());
                animateSidebar();
                childrenView.setAdapter(adapter);
                childPaginator.setText(object.getPage() + "/" + object.getPages());

                // totalPages feeds the wrap-around to the last page. The buttons are disabled for
                // a single page, while D-pad paging still reloads it.
                totalPages = object.getPages();

                nextPageBtn.setEnabled(totalPages > 1);
                prevPageBtn.setEnabled(totalPages > 1);

                hasNextPage = object.hasNext();
                hasPreviousPage = object.hasPrev();

                // After a D-pad up, the selection moves to the end of the new page.
                if (pageUpPressed) {
                    pageUpPressed = false;
                    childrenView.setSelection(childrenView.getCount());
                }

                // The callback runs only after a successful load, once the adapter is in place.
                callback.run();
            }

            @Override
            public void onFailure(Throwable error) {

                error.printStackTrace();
            }
        });
    }

    private void animateSidebar() {
        // ViewPropertyAnimator needs API 12, so older devices show the grid without the fade.
        // setListener(null) clears any listener left on the view's animator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            childrenView.setAlpha(0.f);
            childrenView.animate().alpha(1.0f).setDuration(Constants.ANIMATION_DURATION).setListener(null);
        }
    }

    @Override
    protected int getStarResourceId(int total) {
        // SparseIntArray.get returns 0 for a missing key, so 0 counts as not cached and the
        // superclass result is stored.
        Integer cacheId = resCache.get(total);

        if (cacheId == 0) {
            cacheId = super.getStarResourceId(total);
            resCache.put(total, cacheId);
        }

        Ln.i(cacheId);

        return cacheId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PLAYER_REQUEST_CALL) {
            if (resultCode == RESULT_OK) {
                int mediaState = data.getIntExtra("state", 0);
                // Continuous play only advances when the player returns STATE_ENDED.
                if (isContinuousPlay && mediaState == VideoPlayer.STATE_ENDED){
                    // From index 0 the step crosses to the previous page, where -1 picks the last
                    // cell. For example, page 2 index 0 reloads page 1 and plays its last cell,
                    // while page 2 index 5 plays index 4 without a reload.
                    int tempPage = currentMediaPage;
                    int newPosition = currentMediaPosition - 1;
                    if (currentMediaPosition == 0 && tempPage > 0) {
                        tempPage = tempPage - 1;
                    }
                    // Index 0 on page 1 is the end of the list.
                    boolean isFirstPage = (currentMediaPosition == 0 && currentMediaPage == 1);
                    if (!isFirstPage) {
                        // The page is reloaded only when it changes, and the launch waits for that
                        // load.
                        if (page !=tempPage) {
                            page = tempPage;
                            getChildren(new Runnable(){

                                @Override
                                public void run() {
                                    launchVideoAtPosition(newPosition);
                                }
                            });
                        } else {

                            launchVideoAtPosition(newPosition);
                        }
                    } else {
                        // Only a screen opened for a parent's continuous play reports back; a
                        // top-level screen just stops.
                        if (parentContinuousPlay) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }
        }

        // A nested container finished its continuous play, so continue with the item before it
        // here, as after a player that reached the end: a page back from index 0, and at the top
        // of the list this screen reports to its own parent.
        if (requestCode == MEDIA_DETAILS_REQUEST_CALL) {
            if (resultCode == RESULT_OK) {
                onActivityResult(PLAYER_REQUEST_CALL, RESULT_OK, new Intent().putExtra("state", VideoPlayer.STATE_ENDED));
            }
        }
    }

    private void launchVideoAtPosition (int position) {
        // -1 means the last item of the current page
        if (position == -1) {
            position = childrenView.getCount() - 1;
        }

        // Selection, page and index are updated before launching, so the next ended playback steps
        // on from here.
        childrenView.setSelection(position);
        Media item = (Media)childrenView.getItemAtPosition(position);
        currentMediaPage = page;
        currentMediaPosition = position;

        // Playable items play at once. Nested containers open for a result with continuous play
        // on, so they report back when their list is done.
        if (item.getType() == Media.MediaType.MediaObject) {
            displayContent(item);
            launchVideo(false, false);
        } else {
            Intent intent = new Intent(ContainerDetailsActivity.this, ContainerDetailsActivity.class);
            intent.putExtra("mediaId", item.id);
            intent.putExtra("mediaParent", item.parent);
            intent.putExtra("mediaType", item.type);
            intent.putExtra("continuousPlay", true);
            intent.putExtra("mediaChildrenCount", item.childrenCount);
            startActivityForResult(intent, MEDIA_DETAILS_REQUEST_CALL);
        }
    }

}
