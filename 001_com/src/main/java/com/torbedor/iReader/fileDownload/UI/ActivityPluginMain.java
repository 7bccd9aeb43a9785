/*
 * Lists the plugins of one slide row, with an icon, a name, a status control and an update dot on
 * each row, and turns taps and long presses into download, update, install or menu actions. The
 * activity builds a PluginListAdapter from a SlideRow. Each row's DownloadItemHolder reads the
 * FileDownloadManager record kept under the plugin's zip path and derives a display status from
 * that record and the plugin's installed state. It starts downloads through
 * checkNetworkAndDownload, which may ask first, and then through dispatchDownload. Download
 * changes reach the rows through onDownloadUpdated, which re-runs the status logic on the visible
 * rows. Versions the user has already acknowledged are kept in SPHelperTemp, so the update dot
 * appears only for versions not seen before.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideGroup;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.point.PointStatus;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;

public class ActivityPluginMain extends ActivityPluginBase
{
    /**
     * Plugin file names whose download the user approved in the network dialog. The map is static,
     * so an approval lasts for the life of the process and applies to later instances of this
     * activity too. It is created lazily in checkNetworkAndDownload.
     */
    private static ArrayMap<String, Boolean> wifiConfirmedPlugins;
    /** 插件版本 key **/
    public static final String PDF_VERSION_KEY = "pdf_new_plug_version";
    /**
     * The values under these keys, like the PDF key above, are the last plugin version the user
     * acknowledged. saveVersion, dispatchDownload and startPendingDownloads write them, and
     * computeStatus compares them with the server version to set the update dot.
     */
    public static final String TTS_VERSION_KEY = "tts_plug_version";
    public static final String DICT2_VERSION_KEY = "dict2_plug_version";

    /**
     * Created in startPendingDownloads only when a plugin row is found, so it can stay null;
     * onResume and handleMessage check for that.
     */
    private PluginListAdapter pluginAdapter;

    /**
     * Adapter over the SlideRowChildren of the plugin row; a null list shows as empty.
     */
    private class PluginListAdapter extends BaseAdapter
    {
        private ArrayList<SlideRowChildren> items;

        private void setItems(ArrayList<SlideRowChildren> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Rows are recycled: a holder is created and stored as the view tag only on first
         * inflation, and is rebound for every position after that. The bottom divider is hidden on
         * the last row and shown again on every other row, because a recycled former last row
         * would otherwise keep it hidden.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DownloadItemHolder downloadItemHolder;
            SlideRowChildren item;

            if (convertView == null)
            {
            	convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                downloadItemHolder = new DownloadItemHolder();
                downloadItemHolder.bindViews(convertView);

                convertView.setTag(downloadItemHolder);
            } else
            {
                downloadItemHolder = (DownloadItemHolder) convertView.getTag();
            }

            item = (SlideRowChildren) this.getItem(position);
            downloadItemHolder.bind(item);

            if (position == items.size() - 1)
            {
            	convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.GONE);
            }
            else
            {
            	convertView.findViewById(R.id.bottom_divider_line).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Holds the row views, the bound item and fullPath, which is the zip path derived from the
     * item name. FileDownloadManager keys the row's download record by that path. The listeners
     * are fields of the holder, so they act on whichever item is bound at the time of the event.
     */
    private class DownloadItemHolder
    {
        private UIPointFrameLayout pointLayout;
        private ImageView iconView;
        private TextView nameView;
        private UIDownloadStatuTextView statusView;

        private String fullPath;
        private SlideRowChildren childData;

        /**
         * The same click listener goes on the status control and on the whole row, so tapping
         * either one takes the same path.
         */
        private void bindViews(View rowView)
        {
            iconView = (ImageView) rowView.findViewById(R.id.download_item_Icon);
            nameView = (TextView) rowView.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) rowView.findViewById(R.id.tv_download_item_Status);
            pointLayout = (UIPointFrameLayout) rowView.findViewById(R.id.download_point_layout);
            statusView.setOnClickListener(clickListener);
            rowView.setOnClickListener(clickListener);
            rowView.setOnLongClickListener(longClickListener);
        }

        /**
         * A null argument keeps the previously bound childData and fullPath.
         */
        private void bind(SlideRowChildren childData)
        {
            if (childData != null)
            {
                this.childData = childData;
                fullPath = FileDownloadConfig.getDownloadFullPath(this.childData.mName);
            }

            // Picks a built-in icon by plugin name, matched case-insensitively, with module_lack
            // for any other name; it is set as the background while the remote icon loads.
            int iconRes = this.childData.mName.equalsIgnoreCase("pluginwebdiff_pdf") ? R.drawable.module_pdf : (this.childData.mName.equalsIgnoreCase("plugin_tts") ? R.drawable.module_tts : (this.childData.mName.equalsIgnoreCase("plugin_dict2") ? R.drawable.module_dict : (this.childData.mName.equalsIgnoreCase("plugin_office") ? R.drawable.module_office : R.drawable.module_lack)));
            // Clears any bitmap left over from the item this recycled row showed before.
            iconView.setImageBitmap(null);
            iconView.setBackgroundResource(iconRes);
            nameView.setText(this.childData.mShowName);

            // Loads the remote icon, cached under a path derived from its URL.
            VolleyLoader.getInstance().get(this.childData.mIconURL, FileDownloadConfig.getDownloadFullIconByUrlPath(this.childData.mIconURL), new ImageListener()
            {
                @Override
                public void onErrorResponse(ErrorVolley volleyError)
                {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {
                    // The row may have been rebound to another item before the image arrives. The
                    // bitmap is applied only if it has not been recycled and its cache key matches
                    // the icon path of the item bound now.
                    if (!BitmapUtil2.isRecycled(response.mBitmap) && response.mCacheKey.equals(FileDownloadConfig.getDownloadFullIconByUrlPath(DownloadItemHolder.this.childData.mIconURL)))
                    {
                    	// Sets the bitmap density to 240 times the inherited density field before
                    	// showing it.
                    	response.mBitmap.setDensity((int)(240 * density));
                        iconView.setImageBitmap(response.mBitmap);
                        iconView.postInvalidate();
                    }
                }
            });
            // Status comes last, from the manager's record for fullPath. That record is null when
            // the plugin has never been registered.
            updateStatus(FileDownloadManager.getInstance().getProperty(fullPath));
        }

        /**
         * Stores the acknowledged version for the three keyed plugins and ignores any other name.
         * The double is narrowed to float, to match the float that computeStatus reads back.
         */
        private void saveVersion(String fileName, double version)
        {
        	if ("pluginwebdiff_pdf".equalsIgnoreCase(fileName))
	        {
	            SPHelperTemp.getInstance().seFloat(PDF_VERSION_KEY, (float) version);
	        }
        	else if ("plugin_dict2".equalsIgnoreCase(fileName))
        	{
        		SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) version);
        	}
        	else if ("plugin_tts".equalsIgnoreCase(fileName))
        	{
        		SPHelperTemp.getInstance().seFloat(TTS_VERSION_KEY, (float) version );
        	}
        }

        /**
         * A tap goes through an app-version gate, then a dictionary-switch gate, and then picks an
         * action from the status of the download record.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				// 判断当前软件版本是否满足插件要求的版本
				int verNumber = Integer.parseInt(Device.APP_UPDATE_VERSION);
				// An empty mApplyVersion leaves the required version at 0, so the gate passes. If
				// the app version is lower, for example 700 against 750, the user is told to
				// update and an update check starts. The dot is also cleared, the plugin version
				// is stored as seen, and the tap ends. Any parse failure in this block is
				// swallowed, and handling continues below.
				try
				{
					int applyVersionInt = 0;
					if (!TextUtils.isEmpty(childData.mApplyVersion))
					{
						applyVersionInt = Integer.parseInt(childData.mApplyVersion);
					}

					if (verNumber < applyVersionInt)
					{
						APP.showToast(R.string.plugin_update_software);
						SoftUpdateManager.checkUpdate();
						
			            pointLayout.setPoint(0);
			            saveVersion(childData.mName, Double.parseDouble(childData.mVersion));
						
						return;
					}
				} catch (Exception e)
				{
				}

            	// With the dictionary switch off (its default is on), a tap on plugin_dict2 only
            	// shows a message. The message is the network error when getNetType returns -1 and
            	// a fixed notice otherwise.
            	if(!SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true) && "plugin_dict2".equals(childData.mName))
            	{
            		if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                    {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                    }
                    else
                    {
                    	APP.showToast("词典功能暂不可用");
                    }
            		
            		return;
            	}
            	
                FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(fullPath);
                if (downloadInfor != null)
                {
                    // A download in STATUS_PROCESS ignores taps.
                    if (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_PROCESS)
                    {
                        return;
                    }

                    switch (downloadInfor.mDownload_INFO.downloadStatus)
                    {
						// Status 0 needs a network and a plugin directory, then goes through
						// checkNetworkAndDownload with isFirst false. That path fires a tracking
						// event and calls changeStatus on the row's path.
						case 0:
							if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
							{
								APP.showToast(APP.getString(R.string.tip_net_error));
							}
							else
							{
								if (ensurePluginDir(downloadInfor.mFileName))
								{
									checkNetworkAndDownload(downloadInfor, false, -1, DownloadItemHolder.this);
								}
								else
								{
									APP.showToast(R.string.create_folder_fail);
								}
							}
							break;
                        // For status 4 with an installed plugin, a newer server version starts an
                        // update. newPluginVersion stays -1 when the version is empty or
                        // unparseable. The old record is cancelled, a fresh record marked
                        // STATUS_UPDATE is registered, and it is downloaded as a first download
                        // with that version, which stores the version as seen. An installed plugin
                        // without an update does nothing. A plugin that is not installed is
                        // installed from the downloaded file only if it is type 4.
                        case 4:
                            AbsPlugin plugin = PluginFactory.createPlugin(downloadInfor.mFileName);
                            if (plugin != null)
                            {
                                if (plugin.isInstall(0.0, false))
                                {
                                    double newPluginVersion = -1;
                                    try
                                    {
                                        if (!TextUtils.isEmpty(childData.mVersion))
                                        {
                                            newPluginVersion = Double.parseDouble(childData.mVersion);
                                        }
                                    } catch (NumberFormatException e)
                                    {
                                    }
                                    if (plugin.hasUpdate(newPluginVersion))
                                    {
                                        FileDownloadManager.getInstance().cancel(fullPath, true);
                                        downloadInfor = createFileDownloadInfor(childData);
                                        if (downloadInfor != null)
                                        {
                                            downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_UPDATE;
                                        }
                                        checkNetworkAndDownload(downloadInfor, true, newPluginVersion, DownloadItemHolder.this);
                                    }
                                } else if (plugin.getType() == 4)
                                {
                                    PluginInstallManager.getInstance().install(plugin, downloadInfor);
                                }
                            }else{
                                APP.showToast(APP.getString(R.string.install_fail_and_update));
                            }
                            break;
                        // Any other status is handled like status 0, except that a missing network
                        // ends the tap at once.
                        default:
							if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                            {
                                APP.showToast(APP.getString(R.string.tip_net_error));
                                return;
                            }

							if (ensurePluginDir(downloadInfor.mFileName))
							{
								checkNetworkAndDownload(downloadInfor, false, -1, DownloadItemHolder.this);
							}
							else
							{
								APP.showToast(R.string.create_folder_fail);
							}
                            break;
                    }
                } else
                {
                    // With no record yet, one is registered from the item data and started as a
                    // first download.
                    if (-1 == DeviceInfor.getNetType(APP.getAppContext()))
                    {
                        APP.showToast(APP.getString(R.string.tip_net_error));
                        return;
                    }
                    downloadInfor = createFileDownloadInfor(childData);
                    if (downloadInfor == null)
                    {
                        return;
                    }
					if (ensurePluginDir(downloadInfor.mFileName))
					{
						// Only plugin_dict2 passes its version, so only it stores the version as
						// seen when the download starts. The others pass -1 and fire a download
						// event instead. This parse cannot fail here, because
						// createFileDownloadInfor already parsed mVersion, and a null result ended
						// the tap.
						if ("plugin_dict2".equals(childData.mName))
						{
							checkNetworkAndDownload(downloadInfor, true, Double.parseDouble(childData.mVersion), DownloadItemHolder.this);
						}
						else
						{
							checkNetworkAndDownload(downloadInfor, true, -1, DownloadItemHolder.this);
						}
					}
					else
					{
						APP.showToast(R.string.create_folder_fail);
					}
                }
            }
        };

        /**
         * A long press is always consumed. For a type-4 plugin, no menu appears if it is not
         * installed and its download is finished or stopped; if it is installed, its record is
         * forced to STATUS_FINISH first. A record in any status other than STATUS_PROCESS then
         * opens the item menu and fires an event. A row with no record does nothing.
         */
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(fullPath);
                if (downloadInfor != null)
                {
                    AbsPlugin plugin = PluginFactory.createPlugin(childData.mName);
                    if (plugin != null && plugin.getType() == 4)
                    {
                        if (!plugin.isInstall(0.0, false)
                                && (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH || downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_STOP))
                        {
                            return true;
                        }
                        if (plugin.isInstall(0.0, false) == true)
                        {
                            downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                        }
                    }
                    if (downloadInfor.mDownload_INFO.downloadStatus != Download.STATUS_PROCESS)
                    {
                        showItemMenu(downloadInfor);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("pluginID", downloadInfor.mShowName);
                        BEvent.event("press_plugin", map);
                    }
                }
                return true;
            }
        };

        /**
         * Re-reads this row's manager record and redraws its status; onDownloadUpdated calls it.
         */
        private void refresh()
        {
            updateStatus(FileDownloadManager.getInstance().getProperty(fullPath));
        }

        /**
         * Sets the record to STATUS_FINISH and adds it to the manager again, but only when it is
         * not already finished; a null record is ignored.
         */
        private void markDownloading(FileDownloadInfor infor)
        {
            if (infor != null && infor.mDownload_INFO.downloadStatus != Download.STATUS_FINISH)
            {
                infor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                FileDownloadManager.getInstance().add(infor);
            }
        }

        /**
         * Turns a record in status 4 or 5 into a display status. It returns 0 unless the record
         * passes isCRC and the factory yields a plugin. With a newer server version it returns 5
         * while the plugin is installing and 7 otherwise. With no newer version it returns 6 if
         * the plugin is installed, or 4 for a type-4 plugin that is not installed but whose zip
         * exists. Other plugin types with a zip start installing and return 5, and a missing zip
         * resets the record and returns 0.
         */
        private int computeStatus(FileDownloadInfor downloadInfor)
        {
            // -1 stands for a missing or unparseable server version and is passed to hasUpdate as
            // is.
            double newversion = -1;
            try
            {
                if (!TextUtils.isEmpty(childData.mVersion))
                {
                    newversion = Double.parseDouble(childData.mVersion);
                }
            } catch (NumberFormatException e)
            {
            }

            if (downloadInfor != null && downloadInfor.isCRC())
            {
                AbsPlugin plugin = PluginFactory.createPlugin(downloadInfor.mFileName);
                if (plugin == null)
                {
                    return 0;
                }

                if (plugin.hasUpdate(newversion))
                {
                    markDownloading(downloadInfor);
                    if (PluginInstallManager.getInstance().isInstalling(plugin))
                    {
                        return 5;
                    }

                    // Only the three keyed plugins have a stored seen version; any other plugin
                    // compares against 0.0.
                    float plugVersion = 0.0f;
                    if ("pluginwebdiff_pdf".equalsIgnoreCase(downloadInfor.mFileName))
                    {
                        plugVersion = SPHelperTemp.getInstance().getFloat(PDF_VERSION_KEY, 0.0f);
                    }else if ("plugin_dict2".equalsIgnoreCase(downloadInfor.mFileName))
                    {
                        plugVersion = SPHelperTemp.getInstance().getFloat(DICT2_VERSION_KEY, 0.0f);
                    }else if ("plugin_tts".equalsIgnoreCase(downloadInfor.mFileName))
                    {
                        plugVersion = SPHelperTemp.getInstance().getFloat(TTS_VERSION_KEY, 0.0f);
                    }

                    PointStatus pointStatus = new PointStatus();
                    // Say the stored version is 1.0 and the server has 1.2: 1.0f < 1.2f gives
                    // point status 0, and the PDF plugin also raises the slide PDF update flag.
                    // After the user starts that download, saveVersion stores 1.2, and the next
                    // pass sets point status -1.
                    if ((plugVersion < (float) newversion))
                    {
                        pointStatus.status = 0;
                        pointLayout.setPoint(pointStatus);

                        if ("pluginwebdiff_pdf".equalsIgnoreCase(childData.mName))
                        {
                            SlideManager.getInstance().setPdfUpdate(true);
                        }
                    } else {
                        pointStatus.status = -1;
                        pointLayout.setPoint(pointStatus);
                    }
       
                    return 7;
                } else
                {
                    // With no update pending, the slide PDF update flag is cleared for the PDF
                    // plugin.
                    if ("pluginwebdiff_pdf".equalsIgnoreCase(childData.mName))
                    {
                        SlideManager.getInstance().setPdfUpdate(false);
                    }
                    if (plugin.isInstall(0.0, false))
                    {
                        markDownloading(downloadInfor);
                        return 6;
                    } else
                    {
                        if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(downloadInfor.mFileName)))
                        {
                            if (plugin.getType() == 4)
                            {
                                return 4;
                            }

                            // 当升级插件下载完成并覆盖后，异步安装需要时间。此时多次点击，不再重复执行安装
                            PluginInstallManager.getInstance().install(plugin, downloadInfor);
                            return 5;
                        }
                        else
                        {
                            // The zip is gone, so the record is reset and the row is redrawn from
                            // it. The calling updateStatus then draws the value returned here,
                            // unless its own type-4 check overrides it.
                            downloadInfor.mDownload_INFO.reset();
                            updateStatus(downloadInfor);
                            return 0;
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * Draws this row's status. It clears the dot first, because computeStatus and the dict2
         * branch set it again only when needed. With no record, it may create a finished record
         * from files already on disk. With a record, statuses 4 and 5 go through computeStatus,
         * other statuses are shown as stored, and an installed type-4 plugin is shown as 6.
         */
        private void updateStatus(FileDownloadInfor downloadInfor)
        {
            int downloadStatus = 0;
            double downloadProgress = 0;
            pointLayout.setPoint(0);

            if (downloadInfor == null)
            {
                // If only the old-version zip exists, it is moved to fullPath so the checks below
                // find it.
                if (!FILE.isExist(fullPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(childData.mName)))
                {
                    //把plugin文件夹里的旧zip重命名
                    FILE.rename(PluginUtil.getOldVersionZipPath(childData.mName), fullPath);
                }

    			AbsPlugin plugin = PluginFactory.createPlugin(childData.mName);
    			// If the older plugin_dict is installed with its meta file, or its zip has been
    			// downloaded, plugin_dict2 shows status 7 without creating a record. The point
    			// status is 0 while the stored dict2 version is exactly 0.0, and -1 once a version
    			// has been stored.
    			if (plugin != null && "plugin_dict2".equals(childData.mName))
    			{
    				AbsPlugin dictPlugin = PluginFactory.createPlugin("plugin_dict");
    				if ((FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin.isInstall(
    					0.0, false)) || FILE.isExist(FileDownloadConfig.getDownloadFullPath("plugin_dict")))
    				{
    					float plugVersion = SPHelperTemp.getInstance().getFloat(DICT2_VERSION_KEY, 0.0f);
    					PointStatus pointStatus = new PointStatus();
    					if (Float.compare(plugVersion, 0.0f) == 0)
    					{
    						pointStatus.status = 0;
    					} else
    					{
    						pointStatus.status = -1;
    					}
    					pointLayout.setPoint(pointStatus);
						downloadStatus = 7;
    				} else if (((plugin.isInstall(0.0, false) && 
    						FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) ||
    						(FILE.isExist(fullPath) && FILE.getSize(fullPath) > 1024)))
    				{
    					// Otherwise plugin_dict2 counts as present when it is installed with its
    					// meta file, or when its zip is larger than 1024 bytes; an 800-byte file
    					// does not count. If present, a finished record is registered and drawn
    					// below.
    					downloadInfor = createFileDownloadInfor(childData);
    					if (downloadInfor != null)
    					{
    						downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
    						FileDownloadManager.getInstance().add(downloadInfor, 4);
    					}
    				}
    			}
    			else if ((plugin != null && plugin.isInstall(0.0, false)) || FILE.isExist(fullPath))
    			{
    				// Other plugins get a finished record when they are installed or when their
    				// zip exists at all, with no size check.
    				downloadInfor = createFileDownloadInfor(childData);
    				if (downloadInfor != null)
    				{
    					downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
    					FileDownloadManager.getInstance().add(downloadInfor, 4);
    				}
				}
            }

            if (downloadInfor != null)
            {
                // Progress is derived from the total and downloaded sizes stored in the record.
                downloadProgress = DOWNLOAD_INFO.createDownloadProgress(downloadInfor.mDownload_INFO.fileTotalSize, downloadInfor.mDownload_INFO.downloadSize);
                switch (downloadInfor.mDownload_INFO.downloadStatus)
                {
                    case 4:
                    case 5:
                        downloadStatus = computeStatus(downloadInfor);
                        break;
                    default:
                        downloadStatus = downloadInfor.mDownload_INFO.downloadStatus;
                        break;
                }

    			// This lookup uses the item name, not the record's file name.
    			AbsPlugin plugin = PluginFactory.createPlugin(childData.mName);
    			if (plugin != null && plugin.getType() == 4 && plugin.isInstall(0.0, false))
    			{
    				downloadStatus = 6;
    			}
            }

            statusView.setDownload(downloadStatus, downloadProgress, false);
        }
        
        /**
         * Creates the plugin directory if needed and reports whether it exists afterwards, so an
         * existing directory also gives true. An empty name gives false without touching the disk.
         */
        private boolean ensurePluginDir(String pluginName)
        {
        	if (TextUtils.isEmpty(pluginName))
        	{
        		return false;
        	}
        	
        	String pluginDir = PluginUtil.getPlugDir(pluginName);
        	FILE.createDir(pluginDir);
        	return FILE.isDirExist(pluginDir);
        }
    }

    /**
     * If plugin_dict2 has a config but no meta file in its plugin directory, it is restored. All
     * rows are then refreshed, because install state may have changed while the activity was in
     * the background.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Dict2Plugin dict2Plugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        if (dict2Plugin != null)
        {
            if (dict2Plugin.getConfig() != null && !FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta"))
            {
                dict2Plugin.restore(null);
            }
        }
        if (pluginAdapter != null)
        {
            pluginAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    /**
     * Builds a type-17 record for the item's zip path, with the CRC set again on the object, and
     * registers it with the manager. It returns the record held by the FileDownload that add
     * returns. It returns null when add returns null or when anything throws, for example when
     * mVersion is null or "1.x"; callers treat null as no action.
     */
    private FileDownloadInfor createFileDownloadInfor(SlideRowChildren childData)
    {
        try
        {
            double v = Double.parseDouble(childData.mVersion);
            FileDownloadInfor fileInfo = new FileDownloadInfor(17, FileDownloadConfig.getDownloadFullPath(childData.mName), 0,
                    childData.mURL, childData.mIconURL, childData.mName, "", childData.mApplyVersion, childData.mCRC, "", v, childData.mShowName, true, null);
            fileInfo.mCRC = childData.mCRC;
            FileDownload downloadFile = FileDownloadManager.getInstance().add(fileInfo);
            if (downloadFile != null)
            {
                return downloadFile.mFileProperty;
            }
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * A null argument refreshes every visible row. A type-17 record refreshes only the first
     * visible row whose fullPath matches its file path; other types are ignored. Rows that are off
     * screen are rebound in getView when they scroll back, so only the visible children need work
     * here.
     */
    @Override
    public void onDownloadUpdated(FileDownloadInfor downloadInfor)
    {
        if (downloadInfor == null || downloadInfor.mType == 17)
        {
            int visibleChildCount = listView.getChildCount();

            for (int i = 0; i < visibleChildCount; i++)
            {
                // The spacer header has no tag, so the null check skips it.
                Object viewHolder = listView.getChildAt(i).getTag();
                if (viewHolder != null)
                {
                    DownloadItemHolder downloadItemHolder = (DownloadItemHolder) viewHolder;
                    if (downloadItemHolder.childData != null && (downloadInfor == null || downloadItemHolder.fullPath.equals(downloadInfor.mDownload_INFO.filePathName)))
                    {
                        downloadItemHolder.refresh();
                        if (downloadInfor != null)
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only finished type-17 records go to the uninstall dialog and fire an event; any other record
     * is left alone.
     */
    @Override
    protected void onDeleteFile(FileDownloadInfor downloadInfor)
    {
        if (downloadInfor.mType == 17 && downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH)
        {
            AbsPlugin plugin = PluginFactory.createPlugin(downloadInfor.mFileName);
			PluginInstallManager.getInstance().uninstallWithDialog(plugin, downloadInfor);
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("pluginID", downloadInfor.mShowName);
            BEvent.event("unload_plugin", map);
        }
    }

    /**
     * Acts only on statuses 0 to 3. If the plugin is installed and has a newer version, only the
     * update download is cancelled, and the record goes back to STATUS_FINISH so the row shows the
     * installed plugin again; an installed plugin without an update is not cancelled. A plugin
     * that is not installed has its download cancelled with the true flag. In every one of these
     * cases an event fires and all rows refresh.
     */
    @Override
    protected void onCancelDownload(FileDownloadInfor downloadInfor)
    {
        if (downloadInfor == null)
        {
            return;
        }

        switch (downloadInfor.mDownload_INFO.downloadStatus)
        {
            case 0:
            case 1:
            case 2:
            case 3:

                AbsPlugin plugin = PluginFactory.createPlugin(downloadInfor.mFileName);
                if (plugin != null && plugin.isInstall(0.0, false))
                {
                    if (plugin.hasUpdate(PluginUtil.getPluginNewestVersion(downloadInfor.mFileName)))
                    {
                        FileDownloadManager.getInstance().cancel(downloadInfor.getFilePath());
                        downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                        FileDownloadManager.getInstance().add(downloadInfor);
                    }
                } else
                {
                    FileDownloadManager.getInstance().cancel(downloadInfor.getFilePath(), true);
                }
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pluginID", downloadInfor.mShowName);
                BEvent.event("down_plugin_undo", map);
                pluginAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * The header is added before startPendingDownloads posts setAdapter. On older Android
     * versions, ListView requires headers to be added before an adapter is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addListHeader();

        // 开始下载待下载的插件
        startPendingDownloads();
    }

	@Override
	public void assembleToolbar() 
	{
		setToolbarTitle(APP.getString(R.string.title_skin_plugin));
	}
	
	/**
	 * Adds a blank, full-width view 8 dp high above the list as top spacing.
	 */
	private void addListHeader()
	{
		Context context = this.getApplicationContext();
        Util.dipToPixel2(context, 15);
        
        View headerView = new View(this.getApplicationContext());
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, Util.dipToPixel(context, 8)));
        listView.addHeaderView(headerView);
	}

    /**
     * Loads the plugin row from the SliedeRow intent extra, or from SlideManager when the extra is
     * absent, and sets up the adapter. Then it starts or resumes the download of the plugin
     * matching each entry in downloadPaths. No row holder is passed, so dispatchDownload only
     * starts the download here, without events or version saving.
     */
    private void startPendingDownloads()
    {
        Intent in = getIntent();
        SlideRow pluginRow;

        if (in != null && in.hasExtra("SliedeRow"))
        {
            pluginRow = (SlideRow) in.getSerializableExtra("SliedeRow");
        } else
        {
            pluginRow = SlideManager.getInstance().findPluginRow();
        }

        if (pluginRow == null)
        {
            return;
        }

        pluginAdapter = new PluginListAdapter();
        pluginAdapter.setItems(pluginRow.mArrayList);
        // Posted to the handler, so setAdapter runs after onCreate has returned and the header is
        // in place.
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setAdapter(pluginAdapter);
            }
        });

        // downloadPaths is inherited; null counts as empty.
        int size = downloadPaths == null ? 0 : downloadPaths.length;
        for (int i = 0; i < size; i++)
        {
            String pluginDownloadPath = downloadPaths[i];

            SlideRowChildren childPlugin = null;
            // Linear search by zip path; childPlugin ends up null when no item matches.
            for (int j = 0, len = pluginAdapter.getCount(); j < len; j++)
            {
                childPlugin = pluginAdapter.items.get(j);
                String pluginFullPath = FileDownloadConfig.getDownloadFullPath(childPlugin.mName);
                if (pluginFullPath.equals(pluginDownloadPath))
                {
                    break;
                } else
                {
                    childPlugin = null;
                }
            }

            // An unmatched path ends the whole method, so later entries in downloadPaths are not
            // processed.
            if (childPlugin == null)
            {
                return;
            }

            FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(pluginDownloadPath);

            if (downloadInfor == null)
            {
                // 如果插件未被创建过，先新建下载数据
                try
                {
                    // newName is the last path segment, so "a/b/name" gives "name". If the
                    // download path is empty and an old zip of that name exists, the old zip is
                    // moved there. A path with no separator still yields the whole string.
                    String newName = pluginDownloadPath.substring(pluginDownloadPath.lastIndexOf(File.separator) + 1);
                    //把plugin文件夹里的旧zip重命名
                    if (!FILE.isExist(pluginDownloadPath) && FILE.isExist(PluginUtil.getOldVersionZipPath(newName)))
                    {
                        FILE.rename(PluginUtil.getOldVersionZipPath(newName), pluginDownloadPath);
                    }
                } catch (IndexOutOfBoundsException e)
                {
                    LOG.e(e);
                }

                // 下载文件已存在时直接标记为下载完成
                if (FILE.isExist(FileDownloadConfig.getDownloadFullPath(childPlugin.mName)))
                {
                    downloadInfor = createFileDownloadInfor(childPlugin);
                    if (downloadInfor != null)
                    {
                        downloadInfor.mDownload_INFO.downloadStatus = Download.STATUS_FINISH;
                        FileDownloadManager.getInstance().add(downloadInfor, 4);
                    }
                } else
                {
                    // Otherwise a new record starts as a first download. For plugin_dict2 its
                    // version is stored as seen beforehand, as a row tap would do.
                    downloadInfor = createFileDownloadInfor(childPlugin);
                    if (downloadInfor != null && "plugin_dict2".equals(downloadInfor.mFileName))
                    {
                        SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) downloadInfor.mVersion);
                    }
                    checkNetworkAndDownload(downloadInfor, true, -1, null);
                }
            } else
            {
                // 插件已在之前存在下载数据，则尝试下载
                // 判断 插件是否安装，如果安装且有升级则取消旧下载然后下载新版本资源
                // 如果插件未下载，则重新触发下载
                AbsPlugin plugin = PluginFactory.createPlugin(downloadInfor.mFileName);
                // Java binds && tighter than ||, so the test reads STOP or (FINISH and plugin and
                // hasUpdate). A stopped download is always restarted from a fresh record, but a
                // finished one only when a newer version exists; other statuses are left
                // untouched.
                if (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_STOP
                        || downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_FINISH
                        && plugin != null && plugin.hasUpdate(PluginUtil.getPluginNewestVersion(downloadInfor.mFileName)))
                {
                    FileDownloadManager.getInstance().cancel(pluginDownloadPath, true);
                    downloadInfor = createFileDownloadInfor(childPlugin);
                    if (downloadInfor != null && "plugin_dict2".equals(downloadInfor.mFileName))
                    {
                        SPHelperTemp.getInstance().seFloat(DICT2_VERSION_KEY, (float) downloadInfor.mVersion);
                    }
                    checkNetworkAndDownload(downloadInfor, true, -1, null);
                }
            }
        }
    }

    /**
     * With no holder, this only starts the download. With a holder and a first download, it starts
     * the download and then either stores a positive version as seen, refreshes all rows and
     * clears the dot, or fires a download event when the version is not positive. On later taps it
     * fires an event chosen by the current status and then calls changeStatus on the row's path.
     */
    private void dispatchDownload(FileDownloadInfor downloadInfor, boolean isFrist, double version, DownloadItemHolder downloadItemHolder)
    {
        if (downloadItemHolder == null)
        {
            FileDownloadManager.getInstance().start(downloadInfor.getFilePath());
        } else
        {
            if (isFrist)
            {
                FileDownloadManager.getInstance().start(downloadInfor.getFilePath());
                if (version > 0)
                {
                    downloadItemHolder.saveVersion(downloadInfor.mFileName, version);
                    pluginAdapter.notifyDataSetChanged();
                    downloadItemHolder.pointLayout.setPoint(0);
                } else
                {
                    if (downloadItemHolder.childData != null)
                    {
                        BEvent.event("down_plugin", downloadItemHolder.childData.mShowName);
                    }
                }
            } else
            {
                if (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_RUN)
                {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("pluginID", downloadInfor.mShowName);
                    BEvent.event("suspend_down_plugin", map);
                } else if (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_STOP)
                {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("pluginID", downloadInfor.mShowName);
                    BEvent.event("down_plugin", map);
                } else
                {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("pluginID", downloadInfor.mShowName);
                    BEvent.event("continue_down_plugin", map);
                }
                FileDownloadManager.getInstance().changeStatus(downloadItemHolder.fullPath);
            }
        }
    }

    /**
     * Returns at once for a null record and shows an error when there is no network. The download
     * goes ahead without asking when the record is already in STATUS_RUN, when getNetType returns
     * 3, or when this file name was approved earlier. In any other case a dialog asks first.
     */
    private void checkNetworkAndDownload(FileDownloadInfor downloadInfor, boolean isFirst, double version, DownloadItemHolder downloadItemHolder)
    {
        if (downloadInfor == null)
        {
            return;
        }

        int nettype = DeviceInfor.getNetType(APP.getAppContext());
        if (-1 == nettype)
        {
            APP.showToast(APP.getString(R.string.tip_net_error));
        } else
        {
            boolean wifiDownload = (downloadInfor.mDownload_INFO.downloadStatus == Download.STATUS_RUN);

            if (!wifiDownload)
            {
                wifiDownload = (3 == nettype);
            }

            if (!wifiDownload)
            {
                if (wifiConfirmedPlugins == null)
                {
                    wifiConfirmedPlugins = new ArrayMap<String, Boolean>();
                }

                // A name that is absent counts as not approved. The containsKey test keeps a null
                // from get from being unboxed.
                wifiDownload = (wifiConfirmedPlugins.containsKey(downloadInfor.mFileName) == false ? false : wifiConfirmedPlugins.get(downloadInfor.mFileName));
            }

            if (wifiDownload)
            {
                dispatchDownload(downloadInfor, isFirst, version, downloadItemHolder);
            } else
            {
                String string = APP.getString(R.string.voice_network_not_wifi);
                APP.showDialog_custom(APP.getString(R.string.download_tip), string, R.array.alert_voice_btn_d, new IDefaultFooterListener()
                {
                    @Override
                    public void onEvent(int which, Object extend)
                    {
                        // Choice 1 ends without downloading. Choice 11 downloads this time without
                        // remembering the approval, and any other choice downloads and remembers
                        // the approval for this file name.
                        if (which == 1)
                        {
                            return;
                        }
                        if (which != 11)
                        {
                            wifiConfirmedPlugins.put(downloadInfor.mFileName, true);
                        }
                        dispatchDownload(downloadInfor, isFirst, version, downloadItemHolder);
                    }
                }, true, null);
            }
        }
    }

    /**
     * Returns the first row whose isPlugin is true, scanning groups and rows in order, or null if
     * none is found. A null list or a null group counts as empty.
     */
    public SlideRow findPluginRow(ArrayList<SlideGroup> groups)
    {
        int totalGroup = groups == null ? 0 : groups.size();
        for (int i = 0; i < totalGroup; i++)
        {
            SlideGroup group = groups.get(i);
            int totalRow = group == null ? 0 : group.rows.size();
            for (int j = 0; j < totalRow; j++)
            {
                SlideRow tmp = group.rows.get(j);
                if (tmp.isPlugin())
                {
                    return tmp;
                }
            }
        }
        return null;
    }

	/**
	 * Message 10000 refreshes the rows and is consumed. Because || short-circuits,
	 * super.handleMessage runs only for other messages.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean isProDone = true;
		
		switch (msg.what)
		{
			case 10000:
				if (pluginAdapter != null)
				{
					pluginAdapter.notifyDataSetChanged();
				}
				
				break;
			default:
				isProDone = false;
				break;
		}
		
		return isProDone || super.handleMessage(msg);
	}
}
