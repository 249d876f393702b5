/*
 * Keeps a writable game resource folder in step with the app, and serves the game script's
 * requests to update it. At init it wipes the folder when the bundled CDN version check calls for
 * it, or when the sub-package app version has changed. It then answers script callbacks registered
 * through EgretNativeAndroid. Zip update lists are downloaded one zip at a time into pkgFileDir,
 * unzipped in place and reported as percent progress. Sub-package lists are fetched file by file,
 * with one retry per file, and each finished list is recorded in sub_ver.txt. Every download runs
 * on its own thread that re-enters the next preload step, so the index and queue fields are shared
 * between callers and those threads, and update failures end in a blocking dialog that restarts
 * the app.
 */
package com.fenranix.rxqy.updatePackage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.util.Log;

import com.fenranix.rxqy.MainActivity;
import com.fenranix.rxqy.util.CyGameUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer.INativeInterface;
import org.json.JSONArray;

public class CyUpdatePackage {
    
    private MainActivity mainContext;
    private EgretNativeAndroid nativeAndroid;
    /**
     * Zip update list from the script; each item is an array whose element 3 is the zip URL. After
     * a run this holds an empty array rather than null, which marks the idle state so a new
     * request is accepted again.
     */
    private JSONArray updatePkgZipList; // 更新包list
    /**
     * Formats percent values with two decimals, e.g. 75 becomes "75.00".
     */
    private DecimalFormat dformat = new DecimalFormat("0.00"); 
    
    // Load PKG
    private Integer updatePkgIndex = 0;
    /**
     * Held in fields rather than locals so that a new zip download, clear() or the download
     * thread's finally block can close whatever connection and streams are still open.
     */
    private HttpURLConnection loadPkgLoadConnection;
    private InputStream loadPkgInputStream; 
    private FileOutputStream loadPkgFileOutputStream; 
    private File loadPkgFile;
    
    // sub packate zipped
    private JSONArray subPkgList = new JSONArray();
    /**
     * Position in subPkgList of the list now loading.
     */
    private Integer subPkgIndex = 0; // 当前子包总索引
    /**
     * Position of the next item within loadSubPkgList.
     */
    private Integer loadSubPkgIndex = 0;
    private JSONArray loadSubPkgList;
    private ZipInputStream loadPkgZipInputStream;
    /**
     * 0 before the first attempt at an item, 1 after one failure; a second failure skips the item.
     */
    private Integer reloadTimes = 0; //重新下载次数
    /**
     * Version of the most recently started item; written to sub_ver.txt when its list finishes.
     */
    private Integer loadSubPkgVer = 0; //当前下载的子包版本
    /**
     * First field of the local sub_ver.txt; 0 when that file is absent or unreadable.
     */
    private Integer curSubPkgVer = 0; //当前的子包版本号
    /**
     * Relative name of the version file, kept both in the bundled assets and under pkgFileDir; its
     * line has the form "subVersion,appVersion".
     */
    private String subPkgVerFilePath = "sub_ver.txt";
    /**
     * Second field of the bundled sub_ver.txt; written with each finished list so a later launch
     * can tell whether local files came from the same app build.
     */
    private String curAppSubPkgVer = "1";
    /**
     * Root of the writable copy; paths are built by plain string concatenation, so it must end
     * with a separator.
     */
    private String pkgFileDir = "";

    /**
     * Must run before any script call: it stores the context and root, registers the callbacks,
     * then runs the CDN check before the sub-package check, so the second reads the local
     * sub_ver.txt after any wipe the first has made.
     */
    public void init(MainActivity mainContext, EgretNativeAndroid nativeAndroid, String pkgFileDir) {
        this.mainContext = mainContext;
        this.nativeAndroid = nativeAndroid;
        this.pkgFileDir = pkgFileDir;
        setExternalInterfaces();
        checkPackageVersion(); //检查APP包的更新
        updateCurSubVer();
    }

    private void checkPackageVersion(){
        try {
            AssetManager am = mainContext.getResources().getAssets();
            InputStream inStt=am.open("game/resource/config/cdnVersion.xml");
            String newCdnVersionStr = CyGameUtil.getCdnVersion(inStt);
            String[] newVersionValues = newCdnVersionStr.split("\\.");

            Boolean doClear = true;
            String localCdnVersionStr = "0.0.0.0";
            String cdnVersionFilePath = pkgFileDir + "resource/config/cdnVersion.xml";
            File pkgFile = new File(cdnVersionFilePath);
            if(pkgFile.exists()){
                FileInputStream fileInpStt = new FileInputStream(pkgFile);
                localCdnVersionStr = CyGameUtil.getCdnVersion(fileInpStt);
                fileInpStt.close();
                
                String[] oldVersionValues = localCdnVersionStr.split("\\.");
                if(oldVersionValues != null && newVersionValues != null && newVersionValues.length == oldVersionValues.length && oldVersionValues.length == 4){   // v 1.0.0.0
                    doClear = !CyGameUtil.checkVersionNeedUpdate(newVersionValues, oldVersionValues);
                }
            }

            // Wipes the whole folder, then tries the two files that nativeGameFileError also
            // removes, logging each result.
            if(doClear){
                nativeClearPreloadFolder("");
                if(nativeClearPreloadFile("js/main.min.js")){
                    Log.d("CyUpdatePackage","clear main.min.js success");
                } else {
                    Log.d("CyUpdatePackage","clear main.min.js  fail");
                }
                if(nativeClearPreloadFile("resource/fileTime.xx")){
                    Log.d("CyUpdatePackage","clear fileTime.xx success");
                } else {
                    Log.d("CyUpdatePackage","clear fileTime.xx  fail");
                }

                Log.d("CyUpdatePackage","checkPackageVersion.nativeClearPreloadFolder" + newCdnVersionStr + "_" + localCdnVersionStr);
            }
        }catch (IOException ie) {
            ie.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled sub_ver.txt for the app's sub-package version and the local copy for how
     * far sub-packages have been fetched. With bundled "2,4" and local "5,3", curSubPkgVer becomes
     * 5 and, since "4" differs from "3", the whole folder is cleared. An unreadable bundled file
     * leaves curSubPkgVer at 0 and curAppSubPkgVer unchanged.
     */
    private void updateCurSubVer(){
        String totalStr = "";
        try {
            AssetManager am = mainContext.getResources().getAssets();
            InputStream inStt=am.open("game/resource/assets/" + subPkgVerFilePath);
            InputStreamReader inputStreamReader = new InputStreamReader(inStt);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            totalStr = reader.readLine();
            reader.close();
        } catch (Exception e) {  
            e.printStackTrace();
            curSubPkgVer = 0;
            return ;
        }
        
        //curAppSubPkgVer
        curAppSubPkgVer = totalStr.split(",")[1];

        //curSubPkgVer
        curSubPkgVer = 0;
        // No local version file means nothing has been fetched yet.
        File pkgFile = new File(pkgFileDir + "resource/assets/" + subPkgVerFilePath);
        if(!pkgFile.exists()){
            curSubPkgVer = 0;
            return ;
        }

        String localTotalStr = CyGameUtil.getTxtFileContent(pkgFile);
        Log.d("updateCurSubVer"," curPreLoadVer =" + localTotalStr + "   curAppSubVer = "+ totalStr);

        if(localTotalStr != ""){
            String[] localValues = localTotalStr.split(",");
            curSubPkgVer = Integer.parseInt(localValues[0]);
            
            // A local line holding only a version, or one written under another app version,
            // invalidates all fetched files.
            if(localValues.length < 2 || !curAppSubPkgVer.equals(localValues[1])){
                nativeClearPreloadFolder(""); //将所有预加载的资源全部清除
            }
        }
    }

    /**
     * Entry point for callNativeLoadSubPackage. The value is a JSON array of [version, relative
     * path, url] items, and the first item's version names the whole list. The list is dropped
     * when the local version already reaches it. Otherwise it starts a new queue and begins
     * loading, or, while a queue is running, is appended only if newer than the last queued list.
     * Example: with lists 3 and 5 queued, an incoming 4 is dropped and 6 is appended.
     */
    private synchronized void nativeLoadSubPackage(String value) {
        try {
            // Re-read on each call because finished lists rewrite sub_ver.txt during a run.
            String localTotalStr = CyGameUtil.getTxtFileContent(new File(pkgFileDir + "resource/assets/" + subPkgVerFilePath));
            if(localTotalStr != null && localTotalStr != ""){
                curSubPkgVer = Integer.parseInt(localTotalStr.split(",")[0]);
            }else{
                curSubPkgVer = 0;
            }

            JSONArray newSubList;
            newSubList = new JSONArray(value);

            Integer addVer = Integer.parseInt(newSubList.getJSONArray(0).getString(0)); //取新增的版本号

            if(curSubPkgVer >= addVer ){
                return ;
            }

            Log.d("CyUpdatePackage"," ADD NEW LIST  curSubPkgVer =" + curSubPkgVer + "   addVer = "+ addVer);
            
            // subPkgList is null after a finished run, so this branch also restarts loading after
            // an earlier queue completed.
            if(subPkgList == null || subPkgList.length() == 0 ){
                subPkgList = new JSONArray();
                subPkgList = subPkgList.put(newSubList);
                subPkgIndex = 0;
                loadSubPkgList = subPkgList.getJSONArray(subPkgIndex);
                loadSubPkgIndex = 0;
                reloadTimes = 0;
                preloadSubPackage();
            }else{
                // Only the last list is compared, since lists are appended in rising version
                // order.
                Integer curBigVer = Integer.parseInt(subPkgList.getJSONArray(subPkgList.length() - 1).getJSONArray(0).getString(0)); //取当前最大的版本号

                if(addVer > curBigVer){
                    Log.d("CyUpdatePackage"," ADD LIST  curBigVer =" + curBigVer + "   addVer = "+ addVer);
                    subPkgList = subPkgList.put(newSubList);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Drives the sub-package queue one item at a time; it is re-entered after each skipped item,
     * after each download thread and after each retry. When a list is used up it records the
     * version of the last item started and moves to the next list. After the last list it clears
     * the queue and reports completion to the script.
     */
    private synchronized void preloadSubPackage() {
        // Reached when no queue was ever started, or after completion set subPkgList to null.
        if(subPkgList == null || loadSubPkgList == null ){
            callInterfaceLoadSubPackageComplete();
            return;
        }

        Integer len = loadSubPkgList.length();
        if( len == 0 || loadSubPkgIndex >= len){ //当前正在下载的整包的所有子包下载完成当加载下个资源包
            try {

                loadSubPkgList = new JSONArray();
                loadSubPkgIndex = 0;
                reloadTimes = 0;
                
                subPkgIndex = subPkgIndex + 1;
                // loadSubPkgVer stays 0 until some item has been read, so an empty first list
                // writes nothing.
                if(loadSubPkgVer > 0){
                    Log.d("CyUpdatePackage"," writeTxtToFile loadSubPkgVer =" + loadSubPkgVer);
                    CyGameUtil.writeTxtToFile(Integer.toString(loadSubPkgVer) + "," + curAppSubPkgVer, pkgFileDir + "resource/assets/", subPkgVerFilePath);
                }

                // Leaves subPkgIndex past the end; the next request resets it to 0 when it builds
                // a new queue.
                if(subPkgList == null || subPkgList.length() <= subPkgIndex ){
                    Log.d("CyUpdatePackage","loadSubPackageComplete");
                    subPkgList = null;
                    callInterfaceLoadSubPackageComplete();
                }else{
                    loadSubPkgList = subPkgList.getJSONArray(subPkgIndex);
                    loadSubPkgIndex = 0;
                    preloadSubPackage();
                }
            } catch (Exception e) {

            }
        }else{
            try {
                JSONArray fileItem = loadSubPkgList.getJSONArray(loadSubPkgIndex);
                // Item layout: 0 version, 1 path relative to pkgFileDir, 2 download URL.
                String fileUrl = fileItem.getString(2);
                String filePath = pkgFileDir + fileItem.getString(1);
                loadSubPkgVer = Integer.parseInt(fileItem.getString(0));
                Log.d("CyUpdatePackage","get load url fileUrl = "+ fileUrl +"    loadSubPkgVer = "+loadSubPkgVer);

                // Directory entries and paths that resolve outside pkgFileDir, e.g. "../x", are
                // skipped without a download.
                if(filePath.endsWith("/") || !isInsidePkgDir(new File(filePath))){
                    loadSubPkgIndex = loadSubPkgIndex + 1;
                    preloadSubPackage();
                }else{
                    downloadGameSubPackageRes(fileUrl, filePath);
                }

            } catch (Exception e) {
                
            }
           
        }

    }

    /**
     * Creates the target's parent folders on the calling thread, then fetches the URL on a new
     * thread and overwrites the file. A 200 response resets the retry count, advances to the next
     * item and re-enters preloadSubPackage. Any other status or an exception hands over to
     * downloadResAgain instead.
     */
    private void downloadGameSubPackageRes(String fileUrl, String filePath) {
        
        String url = fileUrl;
        File file = new File(filePath);
        File fileDir = new File(file.getParent());
        
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        Log.d("CyUpdatePackage"," DOWN File =" +  url);
        
        Runnable r = new Runnable() {
            
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream os = null;
                Boolean isDownloadRes = true;
                try {
                    Thread.sleep(30);
                    URL fileurl = new URL(url);
                    conn = (HttpURLConnection) fileurl.openConnection();
                    conn.getContentLength();
                    int statusCode = conn.getResponseCode();
                    // Only a 200 body is written; other statuses leave the file as it was.
                    if (statusCode == 200) {
                        is = conn.getInputStream();
                        os = new FileOutputStream(file);
                        int temp = 0 ;
                        byte[] data = new byte[4096];
                        while ((temp = is.read(data)) != -1) {
                            os.write(data, 0, temp);
                        }
                    }else{
                        Log.d("CyUpdatePackage", url +" Fail code =" + statusCode);
                        isDownloadRes = false;
                        downloadResAgain(); //重新下载
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CyUpdatePackage", "catch ERROR ");
                    isDownloadRes = false;
                    downloadResAgain(); //重新下载
                } finally {
                    try {
                        if (os != null)
                            os.close();
                        if (is != null)
                            is.close();
                        if (conn != null)
                            conn.disconnect();
                    } catch (Exception e) {
                        Log.d("CyUpdatePackage", "finally ERROR ");
                        e.printStackTrace();
                        return ;
                    }
                }

                // Failures have already re-entered the queue through downloadResAgain, so this
                // thread must not advance it as well.
                if(isDownloadRes == false){
                    return ;
                }

                Log.d("CyUpdatePackage"," DOWN ok  loadSubPkgIndex =" + String.valueOf(loadSubPkgIndex));
                
                reloadTimes = 0;
                loadSubPkgIndex = loadSubPkgIndex + 1;
                preloadSubPackage();
            }
        };
        new Thread(r).start();
    }

    /**
     * Retry rule for one item: the first failure reloads the same index, and a second consecutive
     * failure skips it and resets the count. Example: item 4 fails twice, so loading goes on with
     * item 5, which starts with reloadTimes 0.
     */
    private void downloadResAgain(){
        if(reloadTimes == 0){
            preloadSubPackage();
            reloadTimes = 1;
        }else{
            loadSubPkgIndex = loadSubPkgIndex + 1;
            reloadTimes = 0;
            preloadSubPackage();
        }
    }

    /**
     * Entry point for callNativeToUpdatePackage. A request that arrives while a non-empty list is
     * still being processed is ignored. After completion the list is an empty array, so the next
     * request is accepted; invalid JSON is only logged.
     */
    private void nativeCallToUpdatePackage(String value) {
        try {
            if(updatePkgZipList != null && updatePkgZipList.length() > 0 ){
                Log.d("nativeCallTo error", "updatePkgZipList is not null");
                return;
            }

            updatePkgZipList = new JSONArray(value);
            updatePkgIndex = 0;
            preloadUpdatePackage();
        }catch(Exception e){
            Log.d("nativeCallTo error", e.getMessage());
        }
    }

    /**
     * Processes the zip list by index: reports the overall percent reached so far, then downloads
     * the next zip. Each download thread calls back here, and a run ends by emptying the list and
     * sending the complete event.
     */
    private void preloadUpdatePackage() {

        if(updatePkgZipList == null){
            callInterfaceUpdatePackageComplete();
            return;
        }

        Integer len = updatePkgZipList.length();

        if( len == 0 || updatePkgIndex >= len){ //所有更新包下载完成
            updatePkgZipList = new JSONArray();
            updatePkgIndex = 0;
            Log.d("CyUpdatePackage","updatePackageComplete COMPLETE");
            callInterfaceUpdatePackageComplete();
        }else{
            try {
                String zipUrl;
                // Integer arithmetic happens before formatting: index 1 of 3 gives 100 / 3 = 33,
                // sent as "33.00".
                callInterfaceUpdatePackageProgress(dformat.format(updatePkgIndex * 100 / len));
                JSONArray fileItem = updatePkgZipList.getJSONArray(updatePkgIndex);
                // Element 3 of each item is the zip URL; the other elements are not read here.
                zipUrl = fileItem.getString(3);

                String fileDir = pkgFileDir ;
                File filesDir = new File(fileDir);
                if(!filesDir.exists()){
                    filesDir.mkdirs();
                }

                downloadGameUpdatePackageRes(zipUrl, fileDir);

            } catch (Exception e) {

            } 
        }
    }

    /**
     * Closes any streams a previous zip download left open and removes the old
     * game_update_package.zip. It then downloads the new zip on a new thread, reports byte
     * progress, unzips it into the same folder and calls preloadUpdatePackage again. A failed
     * download shows the restart dialog and stops the list; a failed unzip keeps the index, so the
     * same zip is fetched again.
     */
    private void downloadGameUpdatePackageRes(String zipUrl,String fileDir) {
        
        final String url = zipUrl;
        String zipFilePath = fileDir + "game_update_package.zip";

        try {
            if(loadPkgFileOutputStream != null){
                loadPkgFileOutputStream.close();
                loadPkgFileOutputStream = null;
            }
            if(loadPkgInputStream != null){
                loadPkgInputStream.close();
                loadPkgInputStream = null;
            }
            if(loadPkgLoadConnection != null){
                loadPkgLoadConnection.disconnect();
                loadPkgLoadConnection = null;
            }

            // When plain deletion fails, the old zip is renamed to a timestamp name in the same
            // folder and that name is deleted, so the new download does not append to the old
            // bytes.
            if(!nativeClearPreloadFile("game_update_package.zip")){
                
                String fileFrom = pkgFileDir  + "game_update_package.zip";

                File fromFile = new File(fileFrom);
               
                if(!fromFile.isDirectory() && fromFile.exists())
                {
                    File dir = new File(fromFile.getParent()+ File.separator + System.currentTimeMillis());
                    fromFile.renameTo(dir);
                    dir.delete();
                }
            }

            
        } catch (Exception e) {
            e.printStackTrace();
            nativeGameFileError("加载文件出错，请卸载重装！");
            return ;
        }

        final File file = new File(zipFilePath);

        Runnable r = new Runnable() {
            
            public void run() {
                Log.d("CyUpdatePackage", "down updatePackage url = "+url);
                
                // Cleared so the finally block below only closes what this thread opens.
                loadPkgInputStream = null; 
                loadPkgFileOutputStream = null; 
                loadPkgLoadConnection = null;
                Boolean isDownloadRes = true;

                try {
                    URL fileurl = new URL(url);
                    loadPkgLoadConnection = (HttpURLConnection) fileurl.openConnection();
                    int fileLength = loadPkgLoadConnection.getContentLength();
                    int statusCode = loadPkgLoadConnection.getResponseCode();

                    if (statusCode == 200) {
                        loadPkgInputStream = loadPkgLoadConnection.getInputStream();
                        // The file is opened in append mode, so each download starts from an empty
                        // file only because the old zip was removed before this thread started.
                        loadPkgFileOutputStream = new FileOutputStream(file,true);  //true 为文件追值。不重新写入
                        int temp = 0 ;
                        long readTotal = 0;
                        byte[] data = new byte[4096];
                        while ((temp = loadPkgInputStream.read(data)) != -1) {
                            loadPkgFileOutputStream.write(data, 0, temp);
                            readTotal = readTotal + temp ;
                            // Combines this zip's share with the finished ones: with 2 zips, index
                            // 1 and half the bytes read, (50 + 100) / 2 = 75, sent as "75.00".
                            String progress = dformat.format((readTotal * 100 / fileLength + updatePkgIndex*100)/updatePkgZipList.length());
                            callInterfaceUpdatePackageProgress(progress);
                        }
                    }else{
                        Log.d("CyUpdatePackage", "down updatePackage ERROR code ="+statusCode );
                        isDownloadRes = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isDownloadRes = false;
                    Log.d("CyUpdatePackage", "down updatePackage catch ERROR ");
                } finally {
                    try {
                        if(loadPkgFileOutputStream != null){
                            loadPkgFileOutputStream.close();
                            loadPkgFileOutputStream = null;
                        }
                        if(loadPkgInputStream != null){
                            loadPkgInputStream.close();
                            loadPkgInputStream = null;
                        }
                        if(loadPkgLoadConnection != null){
                            loadPkgLoadConnection.disconnect();
                            loadPkgLoadConnection = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        nativeGameFileError("加载文件出错，请卸载重装！");
                        return ;
                    }
                }

                // Download failures end the update flow here; unlike sub-packages, there is no
                // retry or skip.
                if(isDownloadRes == false){
                    nativeGameFileError("加载文件出错，请卸载重装！");
                    return ;
                }
                
                //将zip文件解压
                if(unzip(file)){
                    updatePkgIndex = updatePkgIndex + 1;
                }
                preloadUpdatePackage();
            }
        };

        new Thread(r).start();
    }

    /**
     * Extracts every entry into the zip's own folder, which is pkgFileDir, and deletes the zip
     * afterwards. Entries whose canonical path is not below that folder, e.g. "../a.js", are
     * skipped. Returns false on the first entry that cannot be written or on any stream error,
     * leaving already extracted files in place.
     */
    private Boolean unzip(File file) {

        String extPath = file.getParent() + "/" ;
        FileInputStream fi = null;
        try {
            // The stream is kept in a field so clear() can close an extraction in progress.
            if(loadPkgZipInputStream != null){
                loadPkgZipInputStream.close();
                loadPkgZipInputStream = null;
            }
            
            fi  = new FileInputStream(file.getAbsolutePath());
            loadPkgZipInputStream = new ZipInputStream(new BufferedInputStream(fi));//解压缩文件
            ZipEntry zipEntry = null;
            while((zipEntry = loadPkgZipInputStream.getNextEntry())!=null){

                try {
                    //创建临时缓冲区以便批量读取文件内容
                    byte[] buffer = new byte[4096];
                    String fileName = zipEntry.getName();
                    
                    File temp = new File(extPath  + fileName);
                    //跳过解压目录之外的项目
                    if(!temp.getCanonicalPath().startsWith(new File(extPath).getCanonicalPath() + File.separator)){
                        continue;
                    }
                    // Names ending in "/" are directory entries and carry no data.
                    if(fileName.endsWith("/")){ //要创建的是目录就创建
                        temp.mkdirs();
                    }else{  
                        File dir = new File(temp.getParent());
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        
                        FileOutputStream fos = new FileOutputStream(temp);
                        BufferedOutputStream bos = new BufferedOutputStream(fos,4096);//建立文件的写入缓冲流
                        int readCount = 0;
                        //从ZIP文档中读取一个项目
                        while((readCount=loadPkgZipInputStream.read(buffer,0,4096))!=-1){
                            bos.write(buffer,0,readCount);
                        }
                        
                        bos.flush();
                        bos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            loadPkgZipInputStream.close();
            loadPkgZipInputStream = null;
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        
    }

    /**
     * Stops zip work by closing the shared download and extraction streams and deleting the
     * partial zip; a failure while closing shows the restart dialog.
     */
    public void clear(){
        try {
            if(loadPkgFileOutputStream != null){
                loadPkgFileOutputStream.close();
                loadPkgFileOutputStream = null;
            }
            if(loadPkgInputStream != null){
                loadPkgInputStream.close();
                loadPkgInputStream = null;
            }
            if(loadPkgLoadConnection != null){
                loadPkgLoadConnection.disconnect();
                loadPkgLoadConnection = null;
            }
            
            nativeClearPreloadFile("game_update_package.zip");

            if(loadPkgZipInputStream != null){
                loadPkgZipInputStream.close();
                loadPkgZipInputStream = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            nativeGameFileError("加载文件出错，请卸载重装！");
            return ;
        }
    }

    public void stopUpdateLoadRes(){
        
    }

    /**
     * 清除游戏缓存文件夹，无论是列表还是预加载，全部清除
     */
    public void nativeClearPreloadFolder(String value) {
        // An empty value targets pkgFileDir itself, which isInsidePkgDir accepts because the base
        // counts as inside. Any other value is appended as a relative path and is rejected if it
        // resolves outside the base.
        String dirPath = pkgFileDir;
        if(value != ""){
            dirPath = dirPath + value;
        }
        File f = new File(dirPath);

        if(f.exists() && isInsidePkgDir(f)){
            CyGameUtil.deleteFile(f);
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts and symbolic links are resolved first. The
     * base itself and anything under base plus separator count as inside; a sibling such as
     * "gameX" next to "game" does not, because of the separator. Returns false if either path
     * cannot be resolved.
     */
    private boolean isInsidePkgDir(File f) {
        try {
            String base = new File(pkgFileDir).getCanonicalPath();
            String target = f.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 清除游戏某一个文件
     */
    public boolean nativeClearPreloadFile(String value) {
        // Returns true when there is nothing to delete (a missing path or a directory), false when
        // the path resolves outside pkgFileDir, and otherwise the result of File.delete. Callers
        // treat false as "the file is still there".
        String filePath = pkgFileDir ;
        filePath = filePath  + value;
        File f = new File(filePath);

        if(f.isDirectory() || !f.exists()){
            return true;
        }else if(!isInsidePkgDir(f)){
            return false;
        }else{
            return f.delete();
        }
    }

    /**
     * Shows a non-cancelable dialog titled with the given text, or with a default message when the
     * text is null or empty. Before that it deletes js/main.min.js and resource/fileTime.xx from
     * pkgFileDir. The dialog's only button calls exitSdk and then nativeAppRestart on the
     * activity.
     */
    public void nativeGameFileError(String str) {
        String tipMsg = "文件错误，请重新启动";
        if(str != null && !str.isEmpty()){
            tipMsg = str;
        }

        nativeClearPreloadFile("js/main.min.js");
        nativeClearPreloadFile("resource/fileTime.xx");
        
        final String title = tipMsg;
        // The download threads report here too, and a dialog needs the UI thread.
        mainContext.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mainContext.exitSdk();
                        mainContext.nativeAppRestart();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Each event sends the constant "1"; the script tells which job finished from the event name.
     */
    private void callInterfaceLoadSubPackageComplete() {
        nativeAndroid.callExternalInterface("nativeLoadSubPackageComplete", "1");
    }

    private void callInterfaceUpdatePackageComplete() {
        nativeAndroid.callExternalInterface("nativeUpdatePackageComplete", "1");
    }

    /**
     * The progress argument is a percent string already formatted by dformat.
     */
    private void callInterfaceUpdatePackageProgress(String progress) {
        nativeAndroid.callExternalInterface("nativeUpdatePackageProgress", progress);
    }

    /**
     * Registers the names the script uses to call in; each callback passes its string argument on
     * unchanged. Called once from init, before the version checks.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("callNativeToUpdatePackage",
                new INativeInterface() {
                    public void callback(String value) {
                        nativeCallToUpdatePackage(value);
                    }
                });

        // stopUpdateLoadRes runs before the folder is cleared.
        nativeAndroid.setExternalInterface("callNativeClearPreloadFolder",
                new INativeInterface() {
                    public void callback(String value) {
                        stopUpdateLoadRes();
                        nativeClearPreloadFolder(value);
                    }
                });
        
        nativeAndroid.setExternalInterface("callNativeClearPreloadFile",
                new INativeInterface() {
                    public void callback(String value) {
                        nativeClearPreloadFile(value);
                    }
                });
        
        nativeAndroid.setExternalInterface("callNativeLoadSubPackage",
                new INativeInterface() {
                    public void callback(String value) {
                        nativeLoadSubPackage(value);
                    }
                });

        nativeAndroid.setExternalInterface("callNativeGameFileError",
                new INativeInterface() {
                    public void callback(String value) {
                        nativeGameFileError(value);
                    }
                });
    }
}
