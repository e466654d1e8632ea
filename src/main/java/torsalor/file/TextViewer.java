/*
 * Shows text in a dialog, either a literal string or the decoded contents of a local file. The
 * view methods pick the mode, and load fills mSrc and the path header. load uses the views built
 * by setHeader and setContent, so those must already have run inside the superclass constructor.
 * The drop-down menu offers regex search with highlighting, re-decoding the file in another
 * charset, and a character count.
 */
package torsalor.file;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.smb.R;
import torsalor.smb.SmbActivity;
import torsalor.smb.SmbLayout;
import torsalor.smb.Utilities;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpListLayout;

public class TextViewer extends UpDialog {

    public static final String SHORTCUT = "torsalor:textviewer";

    public static final String EXTENSIONS = "html,htm,xml,txt,cfg,log,php,jsp,asp,js,css,java,gallery,ebook,gam,mdm,rc,dat";

    /**
     * Splits EXTENSIONS at commas and compares each entry with equals against the extension; for a
     * .txt file that is "txt", which matches.
     */
    public static boolean isViewable(String url) {
        final String ext = Utilities.getExtension(url);
        for (String e : EXTENSIONS.split("\\,")) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    public static void view(SmbLayout upLayout, String src) {
        view(upLayout, src, false);
    }

    public static void view(SmbLayout upLayout, String src, boolean isContent) {
        if (isContent) {
            new TextViewer(upLayout, src == null ? "" : src, true);
        } else if (src == null) {
            new TextViewer(upLayout, "", true);
        } else if (src.toLowerCase().startsWith("file://")) {
            new TextViewer(upLayout, src, false);
        } else {
            new TextViewer(upLayout, src, true);
        }
    }

    /**
     * Last accepted search, prefilled into the next search prompt.
     */
    private String lastSearch = "";
    private TextView mPathView;
    /**
     * File URL in file mode, null otherwise; changeEncoding refuses to run while it is null.
     */
    private String mPath = null;
    /**
     * Charset used to decode file bytes; it carries over to later reloads.
     */
    private String mEncoding = "UTF-8";
    private TextView mSrc;

    private TextViewer(SmbLayout upLayout, String src, boolean isContent) {
        super(upLayout, true);
        load(src, isContent);
    }

    @Override
    protected UpListLayout getDropDownView() {
        final UpListLayout listLayout = new UpListLayout(context);
        listLayout.addLine(R.string.find, new Runnable() {
            public void run() {
                hideCustom();
                showPrompt(TextViewer.this.context.getString(R.string.help_search), lastSearch, true, new OnPromptReturn() {
                    public void run(final String val) {
                        // The input is compiled as a regex, so an invalid pattern surfaces as a
                        // message. Highlights are rebuilt from the plain text, dropping earlier
                        // ones. Blank input resets the text to plain, clearing all highlights.
                        if (val != null && !val.trim().equals("")) {
                            lastSearch = val;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        final SpannableStringBuilder spannable = new SpannableStringBuilder(mSrc.getText().toString());
                                        final Pattern pattern = Pattern.compile(val);
                                        final Matcher matcher = pattern.matcher(spannable);
                                        while (matcher.find()) {
                                            final int start = matcher.start();
                                            final int end = matcher.end();
                                            spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        mSrc.setText(spannable);
                                    } catch (Exception e) {
                                        showMessage(e.getLocalizedMessage());
                                    }
                                }
                            });
                        } else {
                            mSrc.setText(mSrc.getText().toString());
                        }
                    }
                });
            }
        });
        listLayout.addLine(R.string.encoding, new Runnable() {
            public void run() {
                hideCustom();
                changeEncoding();
            }
        });
        listLayout.addLine(R.string.info, new Runnable() {
            public void run() {
                hideCustom();
                final DecimalFormat df = new DecimalFormat();
                // Counts characters of the shown text, formatted with grouping by the default
                // locale; in an English locale 12345 becomes "12,345".
                final String size = df.format(mSrc.getText().toString().length());
                final UpLineLayout line = new UpLineLayout(context, context.getString(R.string.letters), size);
                line.setTitleWidth(75);
                final LinearLayout infoView = new LinearLayout(context);
                infoView.setOrientation(LinearLayout.VERTICAL);
                infoView.setBackgroundColor(Color.WHITE);
                infoView.addView(line);
                showCustom(infoView, null, true);
            }
        });
        return listLayout;
    }

    @Override
    protected void setTitle(TextView titleView) {
        titleView.setText(R.string.view);
    }

    @Override
    protected void setHeader(LinearLayout headerLayout) {
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        mPathView = new TextView(context);
        mPathView.setTextColor(Color.GRAY);
        mPathView.setTextSize(12);
        final int padding = (int) SmbActivity.scale(10);
        mPathView.setPadding(padding, padding, padding, padding);
        headerLayout.addView(mPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        headerLayout.addView(new UpLine(context));
    }

    @Override
    protected void setContent(LinearLayout contentLayout) {
        mSrc = new TextView(context);
        mSrc.setBackgroundColor(Color.WHITE);
        mSrc.setGravity(Gravity.TOP);
        mSrc.setTextColor(Color.DKGRAY);
        mSrc.setTextSize(14);
        final int padding = (int) SmbActivity.scale(15);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.addView(mSrc, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void load(String src, boolean isContent) {
        if (src == null) src = "";
        if (isContent) {
            mPath = null;
            mSrc.setText(src);
            mPathView.setVisibility(View.GONE);
        } else if (src.toLowerCase().startsWith("file://") && new File(Uri.parse(src).getPath()).exists()) {
            mPath = src;
            try {
                // Reads the whole file and decodes it with the current mEncoding.
                mSrc.setText(new String(Utilities.getContent(src), mEncoding));
                mPathView.setVisibility(View.VISIBLE);
                mPathView.setText(mPath);
            } catch (Exception e) {
                showMessage(e.getLocalizedMessage());
            }
        } else {
            mPath = null;
            mSrc.setText(src);
            mPathView.setVisibility(View.GONE);
        }
    }

    /**
     * Works only in file mode. Each choice rereads the file's bytes and decodes them with that
     * charset, which also drops search highlights. Read or decode errors are ignored.
     */
    private void changeEncoding() {
        if (mPath == null) {
            showMessage(context.getString(R.string.message_save_first));
            return;
        }
        final UpListLayout listLayout = new UpListLayout(context);
        final Runnable utf8Action = new Runnable() {
            public void run() {
                hideCustom();
                try {
                    mEncoding = "UTF-8";
                    mSrc.setText(new String(Utilities.getContent(mPath), mEncoding));
                } catch (Exception e) {
                }
            }
        };
        final Runnable gbkAction = new Runnable() {
            public void run() {
                hideCustom();
                try {
                    mEncoding = "GBK";
                    mSrc.setText(new String(Utilities.getContent(mPath), mEncoding));
                } catch (Exception e) {
                }
            }
        };
        final Runnable isoAction = new Runnable() {
            public void run() {
                hideCustom();
                try {
                    mEncoding = "ISO-8859-1";
                    mSrc.setText(new String(Utilities.getContent(mPath), mEncoding));
                } catch (Exception e) {
                }
            }
        };
        // The current encoding's entry gets no action.
        listLayout.addLine("UTF-8", mEncoding.equals("UTF-8") ? null : utf8Action);
        listLayout.addLine("GBK", mEncoding.equals("GBK") ? null : gbkAction);
        listLayout.addLine("ISO-88591", mEncoding.equals("ISO-8859-1") ? null : isoAction);
        showCustom(listLayout, null, false);
    }

}
