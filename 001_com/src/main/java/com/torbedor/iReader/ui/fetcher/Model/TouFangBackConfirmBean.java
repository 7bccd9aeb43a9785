/*
 * Holds a parsed server reply: a code, a message and a body that groups a recommended-book offer,
 * chapter previews and a read task with its gift. Every class implements Parcelable by hand.
 * writeToParcel writes fields in a fixed order, the Parcel constructor reads them back in that
 * same order, and a static CREATOR rebuilds single objects and arrays. Nested lists and the gift
 * object are parceled through their own CREATORs, so each level relies on its child class keeping
 * its write and read sequences matched.
 */
package com.torbedor.iReader.ui.fetcher.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * writeToParcel and the Parcel constructor handle code then msg, in that order.
 */
public class TouFangBackConfirmBean  implements Parcelable {


    public int code;
    public String msg;


    public TouFangBackConfirmBean() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int must be written before the string because the constructor reads in this exact
        // sequence; swapping one side would read msg bytes as code.
        dest.writeInt(this.code);
        dest.writeString(this.msg);
    }

    public TouFangBackConfirmBean(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
    }

    ;

    /**
     * Android needs a public static field named CREATOR to rebuild this type from a Parcel;
     * newArray only allocates an array of nulls of the given size.
     */
    public final static Parcelable.Creator<TouFangBackConfirmBean> CREATOR = new Parcelable.Creator<TouFangBackConfirmBean>() {
        public TouFangBackConfirmBean createFromParcel(Parcel in) {
            return new TouFangBackConfirmBean(in);
        }

        public TouFangBackConfirmBean[] newArray(int size) {
            return new TouFangBackConfirmBean[size];
        }
    };


    /**
     * Returning 0 declares that no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }


    /**
     * Left null until assigned, since no constructor sets it.
     */
    public BodyBean body;

    /**
     * Groups the three offers with a time value; its parcel form carries time alone, written as
     * one int and read back as one int.
     */
    public static class BodyBean implements Parcelable {

        public int time;
        public final static Parcelable.Creator<BodyBean>  CREATOR = new Parcelable.Creator<BodyBean>() {
            public BodyBean createFromParcel(Parcel in) {
                return new BodyBean(in);
            }

            public BodyBean[] newArray(int size) {
                return new BodyBean[size];
            }
        };


        /**
         * Neither constructor sets these three references, so a BodyBean built from a Parcel has
         * them all null.
         */
        public RecommendBookBean recommend_book;
        public List< ChapterPreviewBean> chapter_list;
        public ReadTaskBean read_task;
        public BodyBean() {
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.time);
        }

        public BodyBean(Parcel in) {
            this.time = in.readInt();
        }

        public int describeContents() {
            return 0;
        }


        /**
         * One chapter preview entry: an id, a type code, an end time held as a long, chapter
         * numbers, a title and text; all nine fields go through the parcel.
         */
        public static class ChapterPreviewBean implements Parcelable {
            public ChapterPreviewBean() {
            }


            public String id;
            public int type;
            public long end_time;
            public int target_chapter;
            public int trigger_chapter_end;
            public String target_chapter_title;
            public int trigger_chapter;
            public String recommend_content;
            public int frequency_exit;



            /**
             * The order here is string, int, long, int, int, string, int, string, int, and the
             * constructor mirrors it exactly; end_time must stay writeLong/readLong or every later
             * field shifts.
             */
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.id);
                dest.writeInt(this.type);
                dest.writeLong(this.end_time);
                dest.writeInt(this.target_chapter);
                dest.writeInt(this.trigger_chapter_end);
                dest.writeString(this.target_chapter_title);
                dest.writeInt(this.trigger_chapter);
                dest.writeString(this.recommend_content);
                dest.writeInt(this.frequency_exit);
            }

            /**
             * Reads the nine values back in writing order; a Parcel with a different layout would
             * misalign every field after the first mismatch.
             */
            public ChapterPreviewBean(Parcel in) {
                this.id = in.readString();
                this.type = in.readInt();
                this.end_time = in.readLong();
                this.target_chapter = in.readInt();
                this.trigger_chapter_end = in.readInt();
                this.target_chapter_title = in.readString();
                this.trigger_chapter = in.readInt();
                this.recommend_content = in.readString();
                this.frequency_exit = in.readInt();
            }

            ;

            public final static Parcelable.Creator<ChapterPreviewBean> CREATOR = new Parcelable.Creator<ChapterPreviewBean>() {
                public ChapterPreviewBean createFromParcel(Parcel in) {
                    return new ChapterPreviewBean(in);
                }

                public ChapterPreviewBean[] newArray(int size) {
                    return new ChapterPreviewBean[size];
                }
            };











            public int describeContents() {
                return 0;
            }
        }


        public static class RecommendBookBean implements Parcelable {
            public RecommendBookBean() {
            }


            public String id;
            public long end_time;
            public List< RecommendBookItemBean> books;
            public int frequency_exit;


            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.id);
                dest.writeLong(this.end_time);
                // writeTypedList records the list length and then each item through its own
                // writeToParcel. createTypedArrayList reads that length and calls
                // RecommendBookItemBean.CREATOR for each item, so a null list is written as a
                // marker and read back as null.
                dest.writeTypedList(this.books);
                dest.writeInt(this.frequency_exit);
            }

            public RecommendBookBean(Parcel in) {
                this.id = in.readString();
                this.end_time = in.readLong();
                this.books = in.createTypedArrayList(RecommendBookItemBean.CREATOR);
                this.frequency_exit = in.readInt();
            }

            ;

            public final static Parcelable.Creator<RecommendBookBean> CREATOR = new Parcelable.Creator<RecommendBookBean>() {
                public RecommendBookBean createFromParcel(Parcel in) {
                    return new RecommendBookBean(in);
                }

                public RecommendBookBean[] newArray(int size) {
                    return new RecommendBookBean[size];
                }
            };




            public int describeContents() {
                return 0;
            }


            /**
             * One recommended book; the parcel order puts pic before author and desc, unlike the
             * field declarations, and the constructor follows that parcel order.
             */
            public static class RecommendBookItemBean implements Parcelable {
                public RecommendBookItemBean() {
                }

                public int id;
                public String name;
                public String author;
                public String desc;
                public String pic;
                public String word_count;
                public String category_new;
                public String url;

                public int describeContents() {
                    return 0;
                }

                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeInt(this.id);
                    dest.writeString(this.name);
                    // pic is written second here and read second in the constructor; moving it in
                    // only one place would swap it with author.
                    dest.writeString(this.pic);
                    dest.writeString(this.author);
                    dest.writeString(this.desc);
                    dest.writeString(this.word_count);
                    dest.writeString(this.category_new);
                    dest.writeString(this.url);

                }

                public RecommendBookItemBean(Parcel in) {
                    this.id = in.readInt();
                    this.name = in.readString();
                    this.pic = in.readString();
                    this.author = in.readString();
                    this.desc = in.readString();
                    this.word_count = in.readString();
                    this.category_new = in.readString();
                    this.url = in.readString();
                }

                ;

                public final static Parcelable.Creator<RecommendBookItemBean> CREATOR = new Parcelable.Creator<RecommendBookItemBean>() {
                    @Override
                    public RecommendBookItemBean createFromParcel(Parcel in) {
                        return new RecommendBookItemBean(in);
                    }

                    @Override
                    public RecommendBookItemBean[] newArray(int size) {
                        return new RecommendBookItemBean[size];
                    }
                };






            }
        }


        /**
         * A reading task offer whose read_list is parceled as a typed list of ReadTaskItemBean,
         * the same way as books above.
         */
        public static class ReadTaskBean implements Parcelable {
            public ReadTaskBean() {
            }


            public String id;
            public long end_time;
            public List< ReadTaskItemBean> read_list;
            public int frequency_exit;



            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.id);
                dest.writeLong(this.end_time);
                dest.writeTypedList(this.read_list);
                dest.writeInt(this.frequency_exit);
            }

            public ReadTaskBean(Parcel in) {
                this.id = in.readString();
                this.end_time = in.readLong();
                // The CREATOR passed here must be the element type's, since it decides how each
                // entry is rebuilt.
                this.read_list = in.createTypedArrayList(ReadTaskItemBean.CREATOR);
                this.frequency_exit = in.readInt();
            }

            ;

            public final static Parcelable.Creator<ReadTaskBean> CREATOR = new Parcelable.Creator<ReadTaskBean>() {
                @Override
                public ReadTaskBean createFromParcel(Parcel in) {
                    return new ReadTaskBean(in);
                }

                @Override
                public ReadTaskBean[] newArray(int size) {
                    return new ReadTaskBean[size];
                }
            };


            public int describeContents() {
                return 0;
            }


            /**
             * One task step with quota and current counts and a nested Gift.
             */
            public static class ReadTaskItemBean implements Parcelable {
                public ReadTaskItemBean() {
                }

                public String id;
                public String id_sign;
                public String name;
                public int quota;
                public int current;
                public Gift gift;




                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(this.id);
                    dest.writeString(this.id_sign);
                    dest.writeString(this.name);
                    dest.writeInt(this.quota);
                    dest.writeInt(this.current);
                    // writeParcelable stores the Gift's class name before its fields, so a null
                    // gift is written and read back as null; the reader passes Gift's class loader
                    // so that name can be resolved to the class.
                    dest.writeParcelable(this.gift, flags);
                }

                public ReadTaskItemBean(Parcel in) {
                    this.id = in.readString();
                    this.id_sign = in.readString();
                    this.name = in.readString();
                    this.quota = in.readInt();
                    this.current = in.readInt();
                    this.gift = in.readParcelable(Gift.class.getClassLoader());
                }

                ;

                public final static Parcelable.Creator<ReadTaskItemBean> CREATOR = new Parcelable.Creator<ReadTaskItemBean>() {
                    @Override
                    public ReadTaskItemBean createFromParcel(Parcel in) {
                        return new ReadTaskItemBean(in);
                    }

                    @Override
                    public ReadTaskItemBean[] newArray(int size) {
                        return new ReadTaskItemBean[size];
                    }
                };






                public int describeContents() {
                    return 0;
                }

                /**
                 * Gift details from the reply: a name, a type id, a VIP day count and an amount,
                 * parceled as one string and then three ints.
                 */
                public static class Gift  implements Parcelable{
                    public Gift() {
                    }



                    public String name;

                    public int type_id;
                    public int vip_day;
                    public int amount;


                    /**
                     * The three ints are written as type_id, vip_day, amount and read back by
                     * position, so reordering them on one side silently swaps their values.
                     */
                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeString(this.name);
                        dest.writeInt(this.type_id);
                        dest.writeInt(this.vip_day);
                        dest.writeInt(this.amount);
                    }

                    public Gift(Parcel in) {
                        this.name = in.readString();
                        this.type_id = in.readInt();
                        this.vip_day = in.readInt();
                        this.amount = in.readInt();
                    }

                    ;

                    public final static Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
                        @Override
                        public Gift createFromParcel(Parcel in) {
                            return new Gift(in);
                        }

                        @Override
                        public Gift[] newArray(int size) {
                            return new Gift[size];
                        }
                    };







                    public int describeContents() {
                        return 0;
                    }
                }
            }
        }
    }
}
