/*
 * Feeds the bookshelf's recommendation ViewPager. Each page is a ShelfRecBookParentView card
 * holding a digest area and a content view chosen by the item's view type: loading, empty, error,
 * single book or several books. instantiateItem builds or reuses both views, binds them through
 * the bind methods and the small holder classes, and sets clicks that open URLs through PluginRely
 * and report events. destroyItem detaches a page and stores its parent and content views in one
 * shared map for later reuse. Since getItemPosition returns POSITION_NONE, each setData call
 * rebuilds every page, and the presenter receives retry requests and supplies the activity for
 * navigation.
 */
package com.torbedor.iReader.bookshelf.rec.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.ShelfRecBookParentView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.presenter.BookShelfRecPresenter;

import java.util.ArrayList;
import java.util.List;

public class ShelfRecBookPagerAdapter extends PagerAdapter {

    /**
     * Cards shown, one per page; null until setData is first called, in which case getCount
     * reports zero.
     */
    private List<ShelfRecBookData> recBooks;
    private BookShelfRecPresenter presenter;
    private static int defaultViewType = 1;
    /**
     * Detached views waiting for reuse. Parent containers are stored under the card's rec card
     * type and content views under its view type, so each key holds at most one spare view and a
     * later put with the same key replaces it.
     */
    private ArrayMap<Integer, View> recycledViews;
    /**
     * Passed to DigestLayout.updateVisibility for every bound, visible digest area; starts at 4
     * and changes only through setCardCount.
     */
    private int cardCount = 4;
    /**
     * When true, each visible digest area bound plays its icon animation 700 ms later; the flag is
     * cleared only when such a delayed task runs.
     */
    private boolean animPending;

    public ShelfRecBookPagerAdapter(Context context, BookShelfRecPresenter presenter) {

        this.presenter = presenter;
        recycledViews = new ArrayMap<>();
    }

    @Override
    public int getCount() {
        return recBooks != null ? recBooks.size() : 0;
    }

    public void setData(List<ShelfRecBookData> data) {

        this.recBooks = data;
        // Because getItemPosition returns POSITION_NONE, this makes the ViewPager destroy and
        // re-instantiate every current page with the new list.
        notifyDataSetChanged();

        LOG.e("ShelfRecBookPagerAdapter刷新了数据"+data.size());

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final ShelfRecBookData cardData = recBooks.get(position);
        // Called with the position before either type getter is read, here and in destroyItem, so
        // both methods read the types after the same call.
        cardData.setALLType(position);
        View cardContainer = recycledViews.get(cardData.getRecCardType());

        LOG.e("ShelfRecBookPagerAdapter+positon" + position);
        LOG.e("ShelfRecBookPagerAdapter+RecCardType" + cardData.getRecCardType());

        // A spare parent is reused only when it is no longer attached to a view parent, and it is
        // removed from the map so two pages never share it.
        if (cardContainer != null && (cardContainer.getParent() == null) && cardContainer instanceof ShelfRecBookParentView) {
            LOG.e("ShelfRecBookPagerAdapter复用父布局");
            recycledViews.remove(cardData.getRecCardType());
            // A reused container keeps the left edge and alpha it last had, so both are reset
            // before it is shown again.
            cardContainer.setLeft(0);
            cardContainer.setAlpha(1f);
        } else {
            cardContainer = new ShelfRecBookParentView(container.getContext());
            LOG.e("ShelfRecBookPagerAdapter重新生成父布局");
        }
        ShelfRecBookParentView parentView = (ShelfRecBookParentView) cardContainer;

        // Runs before bindDigestLayout, which skips binding when this leaves the digest layout
        // GONE.
        parentView.setDigestVisible(cardData.getRecCardType());

        //下面是处理子布局的viewPager显示
        View contentView = recycledViews.get(cardData.getViewType());

        // Codes 1111, 5555 and 2222 share the error layout, and bindErrorState picks loading,
        // empty or error within it. Example: viewType 5555 reuses a detached error view if one is
        // stored, then shows only its empty view.
        if (cardData.getViewType() == 2222 ||
                cardData.getViewType() == 1111 ||
                cardData.getViewType() == 5555) {
            //如果是异常记录
            if (contentView != null && contentView.getParent() == null) {
                LOG.e("ShelfRecBookPagerAdapter复用子布局error");
                recycledViews.remove(cardData.getViewType());
            } else {
                contentView = LayoutInflater.from(container.getContext()).inflate(R.layout.shelf_rec_book_error, null);
                LOG.e("ShelfRecBookPagerAdapter重新生成子布局error");
            }
            bindErrorState(cardData, new ErrorViewHolder(contentView));
        }


        else if (cardData.getViewType() == 1) {

            // Each branch follows one pattern: take the stored content view for this view type
            // when it is detached, otherwise inflate that type's layout without a root, since
            // setContentView attaches it later.
            if (contentView != null && (contentView.getParent() == null)) {
                LOG.e("ShelfRecBookPagerAdapter复用子布局TYPE_SINGLE_BOOK_NO_SIGN");
                recycledViews.remove(cardData.getViewType());
            } else {
                LOG.e("ShelfRecBookPagerAdapter重新生成子布局TYPE_SINGLE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.shelf_rec_single_book_no_sign, null);
            }

            bindSingleBook(cardData, new SingleBookViewHolder(contentView));


        } else if (cardData.getViewType() == 2) {

            if (contentView != null && (contentView.getParent() == null)) {
                LOG.e("ShelfRecBookPagerAdapter复用子布局TYPE_SINGLE_BOOK");
                recycledViews.remove(cardData.getViewType());
            } else {
                LOG.e("ShelfRecBookPagerAdapter重新生成子布局TYPE_SINGLE_BOOK");
                contentView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.shelf_rec_single_book, null);
            }

            bindSingleBook(cardData, new SingleBookViewHolder(contentView));

        } else if (cardData.getViewType() == 4) {

            if (contentView != null && (contentView.getParent() == null)) {
                LOG.e("ShelfRecBookPagerAdapter复用子布局TYPE_MORE_BOOK_NO_SIGN");
                recycledViews.remove(cardData.getViewType());
            } else {
                LOG.e("ShelfRecBookPagerAdapter重新生成子布局TYPE_MORE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.shelf_rec_more_book_no_sign, null);
            }

            bindMoreBooks(cardData, new MoreBooksViewHolder(contentView));

        } else if (cardData.getViewType() == 3) {

            if (contentView != null && (contentView.getParent() == null)) {
                LOG.e("ShelfRecBookPagerAdapter复用子布局TYPE_MORE_BOOK_NO_SIGN");
                recycledViews.remove(cardData.getViewType());
            } else {
                LOG.e("ShelfRecBookPagerAdapter重新生成子布局TYPE_MORE_BOOK_NO_SIGN");
                contentView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.shelf_rec_more_book, null);
            }

            bindMoreBooks(cardData, new MoreBooksViewHolder(contentView));

        } else {
            // Any other view type gets a blank view so the card still has content to attach and a
            // click listener to hold.
            contentView = new View(container.getContext());
        }

        bindDigestLayout(cardData, new DigestViewHolder(parentView));

        parentView.setContentView(contentView);

        // The listener is set on every bind because the content view may be a reused one still
        // holding the previous card's listener; the captured cardData is the card shown now.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are ignored, and nothing happens without an attached
                // presenter view, since the activity comes from it.
                if (PluginRely.inQuickClick()) {
                    return;
                }
                if (presenter == null || !presenter.isViewAttached()) {
                    return;
                }

                // Section cards (3 and 4) open the card's own URL; single-book cards (1 and 2)
                // open the first book's URL. Error-family and other types do nothing on click.
                if (cardData.getViewType() == 3
                        ||
                        cardData.getViewType() == 4) {
                    PluginRely.startActivityOrFragment(presenter.getView().getActivity(),
                            cardData.getUrl(), null);
                    BookEventReporter.clickShelfRecSection(cardData);
                } else if (cardData.getViewType() == 2 ||
                        cardData.getViewType() == 1) {
                    PluginRely.startActivityOrFragment(presenter.getView().getActivity(),
                            cardData.getBooks().get(0).getUrl(), null);

                    if (cardData.getBooks() != null && cardData.getBooks().size() > 0) {
                        BookEventReporter.clickShelfRecBook(cardData.getBooks().get(0));
                    }
                }
            }
        });

        if (parentView != null) {
            // The data tag is read back in destroyItem to find the map keys; the status tag holds
            // the rec card type.
            parentView.setTag(R.id.viewpager_item_pos, position);
            parentView.setTag(R.id.viewpager_item_data, cardData);
            parentView.setTag(R.id.viewpager_item_status, cardData.getRecCardType());
            // Width and height of -1 are MATCH_PARENT, so the card fills the pager.
            container.addView(parentView, -1, -1);
        }

        // The parent view itself is the page key, which isViewFromObject compares by identity.
        return parentView;
    }

    /**
     * Updates the card's digest area from cardCount and, when an animation is pending, schedules
     * its icon animation; does nothing when the parent has no digest layout or it is hidden.
     */
    private void bindDigestLayout(ShelfRecBookData shelfRecData, DigestViewHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.digestLayout == null
                || holder.digestLayout.getVisibility() == View.GONE) {
            LOG.e("shelfRecBook + 没有绑定签到数据");
            return;
        }

        holder.digestLayout.updateVisibility(cardCount);

        if (animPending) {
            // animPending stays true during the 700 ms wait and is cleared only when this task
            // runs.
            holder.digestLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.digestLayout.startIconAnimation();
                    animPending = false;
                }
            }, 700);
        }

        LOG.e("shelfRecBook + 绑定签到数据了");
    }


    @Override
    public void destroyItem(ViewGroup container,
                            int position, Object object) {

        // The object is the ShelfRecBookParentView that instantiateItem returned for this
        // position.
        ShelfRecBookParentView parentViewHolder = (ShelfRecBookParentView) object;
        container.removeView(parentViewHolder);

        ShelfRecBookData cardData = (ShelfRecBookData) parentViewHolder.getTag(R.id.viewpager_item_data);
        cardData.setALLType(position);
        // The parent goes in under its rec card type and the content view, detached from it by
        // removeContentView, under its view type, so the next instantiateItem for a card with the
        // same types can reuse both.
        recycledViews.put(cardData.getRecCardType(), parentViewHolder);
        recycledViews.put(cardData.getViewType(), parentViewHolder.removeContentView());
    }

    private void bindErrorState(final ShelfRecBookData data, final ErrorViewHolder holder) {

        // 1111 shows only the progress bar, 5555 only the empty view, and any other code, such as
        // 2222, only the error view.
        if (data.getViewType() == 1111) {
            holder.errorView.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.GONE);
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.invalidate();
        } else if (data.getViewType() == 5555) {
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
            holder.errorView.setVisibility(View.GONE);
            holder.progress.invalidate();
        } else {
            holder.errorView.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.progress.invalidate();
        }
        // Only the error view is clickable; tapping it turns the card into the loading state in
        // place before asking for new data.
        holder.errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // retry: switch to the loading state and request again
                data.setViewType(1111);
                holder.root.setTag(R.id.viewpager_item_status, data.getViewType());
                holder.errorView.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.startProgressAnim();
                if (presenter != null) {
                    // Asks the presenter to load the recommendations again, passing false.
                    presenter.requestRecBooks(false);
                }
            }
        });
    }

    /**
     * Fills a single-book card from the first book in the list; each widget is set only if the
     * inflated layout has it.
     */
    private void bindSingleBook(final ShelfRecBookData data, SingleBookViewHolder holder) {

        if (holder == null) {
            return;
        }
        // Expects a non-null list with at least one entry.
        final ShelfRecBookData.BooksBean book = data.getBooks().get(0);
        if (book == null) {
            return;
        }

        if (holder.cover != null) {
            holder.cover.setPressEffect(false);
            Util.setCover(holder.cover, book.getPicUrl());
        }

        if (holder.reason != null) {
            holder.reason.setText(data.getRecommend());
        }

        if (holder.bookName != null) {
            holder.bookName.setText(book.getBookName());
        }

        if (holder.readButton != null) {
            // The read button only parses the book's ENC value and reports the read click; opening
            // the book is done by the content view's listener in instantiateItem.
            holder.readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    book.parseBookENC();
                    BookEventReporter.clickShelfRecRead(book);
                }
            });
        }


    }


    /**
     * Fills up to five covers and the reason text of a multi-book card, then clips the middle
     * covers according to the layout type.
     */
    private void bindMoreBooks(final ShelfRecBookData data, MoreBooksViewHolder holder) {


        if (holder == null) {
            return;
        }

        if (data == null) {
            return;
        }

        // A null list is replaced on the data itself with an empty one, so the size checks below
        // skip every cover.
        if (data.getBooks() == null) {
            data.setBooks(new ArrayList<ShelfRecBookData.BooksBean>());
        }

        // Covers are filled by index only while the list is long enough: with three books, the
        // fourth and fifth covers are left untouched.
        if (holder.firstCover != null && data.getBooks().size() > 0) {
            Util.setCover(holder.firstCover, data.getBooks().get(0).getPicUrl());
        }

        if (holder.secondCover != null && data.getBooks().size() > 1) {
            Util.setCover(holder.secondCover, data.getBooks().get(1).getPicUrl());
        }
        if (holder.thirdCover != null && data.getBooks().size() > 2) {
            Util.setCover(holder.thirdCover, data.getBooks().get(2).getPicUrl());
        }
        if (holder.fourthCover != null && data.getBooks().size() > 3) {
            Util.setCover(holder.fourthCover, data.getBooks().get(3).getPicUrl());
        }
        if (holder.fifthCover != null && data.getBooks().size() > 4) {
            Util.setCover(holder.fifthCover, data.getBooks().get(4).getPicUrl());
        }

        if (holder.recReason != null) {
            holder.recReason.setText(data.getRecommend());
        }

        // Layout 3 clips 16 dp off the left of the second and third covers; layout 4 alternates
        // right and left clips on covers two to five. Both casts need these covers to be
        // BookCoverView instances.
        if (data.getViewType() == 3) {
            if (holder.secondCover != null) {
                ((BookCoverView) holder.secondCover).setLeftClip(Util.dipToPixel2(16));
            }
            if (holder.thirdCover != null) {
                ((BookCoverView) holder.thirdCover).setLeftClip(Util.dipToPixel2(16));
            }
        } else if (data.getViewType() == 4) {
            if (holder.secondCover != null) {
                ((BookCoverView) holder.secondCover).setRightClip((int) Util.dipToPixel4(10.7f));
            }
            if (holder.thirdCover != null) {
                ((BookCoverView) holder.thirdCover).setLeftClip((int) Util.dipToPixel4(10));
            }
            if (holder.fourthCover != null) {
                ((BookCoverView) holder.fourthCover).setRightClip((int) Util.dipToPixel4(11.7f));
            }
            if (holder.fifthCover != null) {
                ((BookCoverView) holder.fifthCover).setLeftClip((int) Util.dipToPixel4(11));
            }
        }


    }

    public int getCardCount() {
        return cardCount;
    }

    /**
     * Takes effect the next time a digest area is bound, which happens when a page is
     * instantiated.
     */
    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    @Override
    public boolean isViewFromObject(View contentView, Object obj) {
        return contentView == obj;
    }

    public boolean isAnimPending() {
        return animPending;
    }

    /**
     * Read by bindDigestLayout; setting it before setData lets the rebuilt pages schedule the icon
     * animation.
     */
    public void setAnimPending(boolean animPending) {
        this.animPending = animPending;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone forces a full rebuild on each notifyDataSetChanged, so no
        // page keeps showing an old card.
        return POSITION_NONE;
    }

    /**
     * Wraps the parent card's digest layout; the field may be null, which bindDigestLayout checks.
     */
    public static class DigestViewHolder {
        public DigestLayout digestLayout;

        public DigestViewHolder(ShelfRecBookParentView root) {
            digestLayout = root.getDigestLayout();
        }

    }

    //多本书
    public static class MoreBooksViewHolder {
        public CoverView firstCover;
        public CoverView secondCover;
        public CoverView thirdCover;
        public CoverView fourthCover;
        public CoverView fifthCover;
        public TextView recReason;

        /**
         * Press effects are turned off on each cover found; ids missing from the layout leave the
         * field null, which bindMoreBooks checks.
         */
        public MoreBooksViewHolder(View root) {
            firstCover = root.findViewById(R.id.book_cover_first);
            if (firstCover != null) {
                firstCover.setPressEffect(false);
            }
            secondCover = root.findViewById(R.id.book_cover_second);
            if (secondCover != null) {
                secondCover.setPressEffect(false);
            }
            thirdCover = root.findViewById(R.id.book_cover_third);
            if (thirdCover != null) {
                thirdCover.setPressEffect(false);
            }
            fourthCover = root.findViewById(R.id.book_cover_fourth);
            if (fourthCover != null) {
                fourthCover.setPressEffect(false);
            }
            fifthCover = root.findViewById(R.id.book_cover_fifth);
            if (fifthCover != null) {
                fifthCover.setPressEffect(false);
            }
            recReason = root.findViewById(R.id.tv_rec_reason);
        }

    }


    public static class SingleBookViewHolder {
        public BookCoverView cover;
        public TextView reason;
        public TextView bookName;
        public TextView readButton;

        /**
         * Any id missing from the layout leaves its field null; bindSingleBook checks each one.
         */
        public SingleBookViewHolder(View root) {
            cover = root.findViewById(R.id.img_book_cover);
            reason = root.findViewById(R.id.tv_rec_reason);
            bookName = root.findViewById(R.id.tv_rec_book_name);
            readButton = root.findViewById(R.id.tv_rec_book_read);
        }

    }

    public static class ErrorViewHolder {
        public final View root;
        public MaterialProgressBar progress;
        public View errorView;
        public View emptyView;

        /**
         * Unlike the other holders, progress is used here without a null check, so the error
         * layout must contain the progress id.
         */
        public ErrorViewHolder(View root) {
            this.root = root;
            progress = root.findViewById(R.id.progress);
            // The progress bar draws a filled circle behind its spinner in a fixed colour.
            progress.setCircleBackgroundEnabled(true);
            progress.setCircleBackGroundColor(0xfffcfcfc);

            errorView = root.findViewById(R.id.error);
            emptyView = root.findViewById(R.id.empty);
        }
    }

}
