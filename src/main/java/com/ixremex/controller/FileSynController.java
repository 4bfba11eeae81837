/*
 * Keeps configured directories in step with a copy served over HTTP, acting as both caller and
 * server of the same /syn endpoint. If enable_sync_file is set, a SyncFileTask is scheduled at
 * startup for each directory in the comma-separated conf_file_path. It hashes the local files,
 * posts the name-to-MD5 map plus the source directory, deletes files named in a custom reply
 * header, and unzips the reply body in place. The server side compares that map with MD5s of its
 * own copy and answers with names to delete and a zip of new or changed files.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.util.BaspFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.util.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping(value = {"/basp/api/v1/synfile"})
public class FileSynController implements InitializingBean ,DisposableBean{

    private static final Logger log = LoggerFactory.getLogger(FileSynController.class);

    // Base URL the scheduled task posts to; the path /basp/api/v1/synfile/syn is appended to it.
    @Value("${config.common.http_base_uri}")
    private String httpBaseUri;

    // Comma-separated directory list. It is both the allow-list the endpoint checks and the source
    // and target list of the scheduled task.
    @Value("${config.common.conf_file_path}")
    private String confFilePath;

    @Value("${config.common.enable_sync_file}")
    private boolean enableSyncFile;

    // Seconds between runs of the scheduled task, after an initial 20-second delay.
    @Value("${config.common.sync_file_period}")
    private int synFileTaskPeriod;

    // restTemplate and httpRequestFactory are built only in afterPropertiesSet, and only when sync
    // is enabled; otherwise they stay null.
    private RestTemplate restTemplate;

    private HttpComponentsClientHttpRequestFactory httpRequestFactory;

    // Name of the temporary zip, which is written inside the synced directory on both sides.
    private static final String ZIP_SYN_FILE_NAME ="syn_noah_conf.zip";

    private ScheduledExecutorService scheduledExecutorService =  null;

    private ExecutorService executorService = null;

    // Header carrying the URL-encoded names of files the client should delete, one header value
    // per name.
    private static final String NOAH_FILE_SYN_HEADER="noah-synfile-header";

    // Reserved key in the posted JSON map. It holds the directory to sync instead of a file hash.
    private static final String SYN_DIR_ROOT_NAME="synDirRootName";


    // The body is a JSON object mapping file names to MD5 hashes, plus the SYN_DIR_ROOT_NAME
    // entry. Returns 403 for an unconfigured directory and 500 if a stale zip cannot be deleted.
    // Otherwise it returns 200 with the delete header and either no body or the zip bytes.
    @RequestMapping(method = RequestMethod.POST, value = "/syn")
    @ResponseBody
    public ResponseEntity< byte[] > checkAndSyncFiles(@RequestBody String paramsMapJsonString){
        log.info("Receive syn file request,params={}",paramsMapJsonString);
        Map<String,String> destMd5,srcFilesMd5;
        destMd5 = JSON.parseObject(paramsMapJsonString, Map.class);

        String synRootDir = destMd5.get(SYN_DIR_ROOT_NAME);
        // Removing the directory entry keeps it out of the comparison; otherwise
        // getDeleteFileNames would list it as a file the client should delete.
        destMd5.remove(SYN_DIR_ROOT_NAME);
        if(!isConfiguredSyncDir(synRootDir)){
            log.warn("Syn dir is not configured, dir={}",synRootDir);
            return new ResponseEntity<byte[]>(HttpStatus.FORBIDDEN);
        }

        // The old zip is removed before the directory is hashed, so a zip left by an earlier
        // request is not among the hashed files.
        File existZipFile = new File(synRootDir+ "/" + ZIP_SYN_FILE_NAME);
        if(existZipFile.exists()){
            boolean del = existZipFile.delete();
            if(!del){
                return new ResponseEntity<byte[]>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        srcFilesMd5 = BaspFileUtils.getDirFileMD5(synRootDir);

        // Example: server {a.yaml:X, b.yaml:Y} and client {a.yaml:X, c.yaml:Z} give
        // deleteFileNames [c.yaml] and syncFiles [b.yaml].
        List<String> deleteFileNames = getDeleteFileNames(srcFilesMd5, destMd5);

        List<File> syncFiles = getSynFiles(srcFilesMd5, destMd5,synRootDir);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Encoding", "*/*");
        // The delete list is set on the headers before branching, so deletions reach the client
        // whether or not a zip is sent.
        headers.put(NOAH_FILE_SYN_HEADER,deleteFileNames);

        // synfile_config.yaml is never sent, even when its hash differs.
        filterFile(syncFiles);

        if(null == syncFiles || syncFiles.isEmpty()){
            log.info("No file need to be sync dir={}",synRootDir);
            return new ResponseEntity<byte[]>(null,headers,HttpStatus.OK);
        }else {
            // data is null if zipping failed, which yields a 200 with no body; the client then
            // applies only the deletions.
            byte[] data = getResponseData(syncFiles, synRootDir);
            log.info("Start send response syn file ,response content length={}",null == data ? 0 : data.length);
            return new ResponseEntity<byte[]>(data ,headers , HttpStatus.OK);
        }
    }

    // Accepts dir only if its canonical path equals the canonical path of a configured entry, so
    // relative segments or symlinks are resolved before comparing. An empty dir, an empty
    // configuration, or an IOException while resolving all give false.
    private boolean isConfiguredSyncDir(String dir) {
        if (StringUtils.isEmpty(dir)) {
            return false;
        }
        String[] paths = StringUtils.split(confFilePath, ",");
        if (null == paths) {
            return false;
        }
        try {
            String requested = new File(dir).getCanonicalPath();
            for (String path : paths) {
                if (requested.equals(new File(path).getCanonicalPath())) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.warn("Resolve syn dir failed, dir={}", dir);
        }
        return false;
    }

    // Entries are removed through the iterator, which avoids ConcurrentModificationException while
    // looping over the list.
    private void filterFile(List<File> syncFiles) {
        Iterator<File> it = syncFiles.iterator();
        while(it.hasNext()){
            File file = it.next();
            if(file.getName().equals("synfile_config.yaml")){
                log.info("No need to sync file name={}","synfile_config.yaml");
                it.remove();
            }
        }
    }

    // Zips syncFiles relative to the directory and reads the whole archive into memory. Any
    // failure is logged and turned into null.
    private byte[] getResponseData(List<File> syncFiles, String synRootDirPath) {
        try {
            File zipFile  = BaspFileUtils.zipFile(syncFiles, synRootDirPath, ZIP_SYN_FILE_NAME);
            FileInputStream fileInputStream = new FileInputStream(zipFile);
            byte[] data= IOUtils.toByteArray(fileInputStream);
            fileInputStream.close();
            return  data;
        } catch (Exception e) {
            log.error("Zip File failed", e);
         return null;
        }
    }


    // A source file is sent when the client has no hash for its name or a different one. Names are
    // resolved under synRootDirPath.
    private List<File> getSynFiles(Map<String, String> srcFilesMd5, Map<String, String> destMd5,String synRootDirPath) {
        Iterator<Map.Entry<String, String>> it = srcFilesMd5.entrySet().iterator();
        List<File> syncFiles = new ArrayList<File>();
        while(it.hasNext()){
            Map.Entry<String, String> en =it.next();
            String srcFileName = en.getKey();
            String srcFileMd5 = en.getValue();
            String destFileMd5 = destMd5.get(srcFileName);
            if(null != destFileMd5 && srcFileMd5.equals(destFileMd5)){
                continue;
            }
                File tmpFile = new File(synRootDirPath + "/" + srcFileName);
                syncFiles.add(tmpFile);
            }
        return syncFiles;
    }

    // Lists names the client holds that the server lacks, each URL-encoded as UTF-8 so it fits in
    // a header value. A name that fails to encode is logged and skipped.
    private List<String> getDeleteFileNames(Map<String, String> srcFilesMd5, Map<String, String> destMd5) {
        List<String>  deleteFileNames = new ArrayList<String>();
        Set<String> destFiles = destMd5.keySet();
        for (String dest : destFiles) {
            if(srcFilesMd5.get(dest)==null){
                try {
                    deleteFileNames.add(URLEncoder.encode(dest,"UTF-8"));
                } catch (Exception e) {
                    log.warn("Encode failed ,var={}",dest);
                }
            }
        }
        return deleteFileNames;
    }

    // Does nothing unless sync is enabled. Timeouts are 30 s to obtain a pooled connection, 30 s
    // to connect, and 60 s per read.
    @Override
    public void afterPropertiesSet() throws Exception {
        if(enableSyncFile){
            httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpRequestFactory.setConnectionRequestTimeout(30 * 1000);
            httpRequestFactory.setConnectTimeout(30 * 1000);
            // 60s单次response等待时间
            httpRequestFactory.setReadTimeout(60 * 1000);
            // 构建restTemplate
            restTemplate = new RestTemplate(httpRequestFactory);
            String[] confSourcePaths = StringUtils.split(confFilePath,",");
            scheduledExecutorService  = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("syn-file-task"));
            // The two-array constructor sets asyn to false, so directories run one after another
            // and the thread pool below is not created.
            SyncFileTask syncFileTask = new SyncFileTask(confSourcePaths, confSourcePaths);
            // A single-thread scheduler at a fixed rate never overlaps runs; a run longer than the
            // period delays the next one.
            scheduledExecutorService.scheduleAtFixedRate(syncFileTask,20,synFileTaskPeriod, TimeUnit.SECONDS );
            if(syncFileTask.isAsyn()){
                executorService = Executors.newFixedThreadPool(5,new NamedThreadFactory("syn-file-thread-pool"));
            }
        }
    }

    // Each resource is released only if afterPropertiesSet created it. shutdown lets a running
    // task finish but starts no new runs.
    @Override
    public void destroy() throws Exception {
        if(null != httpRequestFactory){
            httpRequestFactory.destroy();
        }
        if(null != executorService){
            executorService.shutdown();
        }
        if(null != scheduledExecutorService){
            scheduledExecutorService.shutdown();
        }
    }

    // Pairs confTargetPaths[i], the local directory, with confSourcePaths[i], the directory name
    // sent to the server. Both arrays must be non-null and of equal length, or construction throws
    // IllegalArgumentException.
    private class SyncFileTask implements Runnable{

        private String[] confSourcePaths;
        private String[] confTargetPaths;
        private boolean asyn =false;


        /**
         * This constructor uses the same paths as both source and target.
         */
        public SyncFileTask(boolean asyn,String... confTargetPaths){
            this(asyn,confTargetPaths,confTargetPaths);
        }

        public SyncFileTask(String[] confSourcePaths,String[] confTargetPaths){
            this(false,confSourcePaths,confTargetPaths);
        }

        public SyncFileTask(boolean asyn,String[] confSourcePaths,String[] confTargetPaths){
            this.confSourcePaths = confSourcePaths;
            this.confTargetPaths = confTargetPaths;
            if(null == confSourcePaths || null == confTargetPaths || confSourcePaths.length != confTargetPaths.length){
                throw new IllegalArgumentException("参数状态错误,confSourcePaths="+confSourcePaths+";confTargetPaths"+confTargetPaths);
            }
            this.asyn = asyn;
        }

        public SyncFileTask(String... confTargetPaths){
            this(false,confTargetPaths);
        }

        public boolean isAsyn(){
            return asyn;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            // The latch counts one per directory in async mode and zero otherwise. At zero,
            // countDown is a no-op and nothing waits on it.
            final CountDownLatch latch = new CountDownLatch(asyn?confTargetPaths.length:0);
            try {
                List<Callable<Void>> callableList = creatAllCallable(latch);
                if(asyn){
                    // invokeAll blocks until every call finishes or 180 s pass, cancelling
                    // whatever is unfinished. The latch wait that follows is bounded by another
                    // 180 s.
                    FileSynController.this.executorService.invokeAll(callableList,180,TimeUnit.SECONDS);
                    latch.await(180,TimeUnit.SECONDS);
                }else{
                    // Synchronous mode runs the directories in order on the scheduler thread.
                    // requestSynFile catches Exception, so one failing directory does not stop the
                    // rest.
                    for(Callable callable : callableList){
                        callable.call();
                    }
                }
                long end = System.currentTimeMillis();
                log.info("finish syn file task coustome time={}ms.",(end-start));
            } catch (Exception e) {
                log.error("Syn file request failed",e);
            }
        }

        private List<Callable<Void>> creatAllCallable(final CountDownLatch latch) {
            List<Callable<Void>> callableList = new ArrayList<Callable<Void>>();
            int len = confTargetPaths.length;
            for(int i =0;i<len;i++){
                final  int index =i;
                Callable<Void> callable = new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            requestSynFile(confTargetPaths[index],confSourcePaths[index],ZIP_SYN_FILE_NAME);
                        }
                        finally {
                            // countDown sits in finally so the latch drains even when a call ends
                            // with an exception.
                            latch.countDown();
                        }
                        return null;
                    }
                };
                callableList.add(callable);
            }
            return callableList;
        }


        /**
         * Order matters: the old zip is removed before the local directory is hashed, deletions
         * are applied before unzipping, and unzipping happens only on a 200 with a body. Any
         * exception records a failed event for this directory without affecting the others.
         */
        private  void  requestSynFile(String confTargetPath,String confSourcePath,String zipTmpName){
           try {
               File targetFile = createSynFileTemp(confTargetPath, zipTmpName);
               ResponseEntity<byte[]> response = sendHttpRequest(confTargetPath,confSourcePath);
               synNeedDeleteFile(response, confTargetPath);
               if(response.getStatusCode()==HttpStatus.OK && response.getBody()!=null){
                   handleUnzipFile(response,targetFile,confTargetPath,zipTmpName);
               }
               log.info("syn file success path={}",confTargetPath);
               LogUtils.addEventLog("同步文件","File Dir=" + confTargetPath ,"修改","成功");
           }
           catch (Exception e){
               LogUtils.addEventLog("同步文件","File Dir=" + confTargetPath ,"修改","失败");
               log.error("syn file failed path="+confTargetPath,e);
           }
       }

        /**
         * Returns a File for the zip path after removing any existing one. The file itself is
         * created later, when the body is written.
         */
        private File createSynFileTemp(String confBackFilePath,String zipTmpName){
            String zipFileName = confBackFilePath + "/" + zipTmpName;
            File existFile = new File(zipFileName);
            if(existFile.exists()){
                existFile.delete();
            }
            return new File(zipFileName);
        }

        /**
         * Posts the local hashes plus the source directory name to the configured base URI.
         * RestTemplate's default handler throws on 4xx or 5xx, such as 403 for an unconfigured
         * directory, and requestSynFile logs that as a failure.
         */
        private     ResponseEntity<byte[]>  sendHttpRequest(String confTargetPath, String confSourcePath) {
            Map<String, String> destMd5 = BaspFileUtils.getDirFileMD5(confTargetPath);
            destMd5.put(SYN_DIR_ROOT_NAME,confSourcePath);

            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
            HttpEntity<String> httpEntity =
                    new HttpEntity<String>(JSON.toJSONString(destMd5), httpHeaders);

            ResponseEntity<byte[]> response = FileSynController.this.restTemplate.postForEntity(
                    FileSynController.this.httpBaseUri + "/basp/api/v1/synfile/syn", httpEntity, byte[].class);

            log.info("Receive http response and params={}, statusCode={}", destMd5, response.getStatusCode());
            return response;
        }


        /**
         * Writes the reply bytes to the temporary zip, then passes the directory and zip name to
         * BaspFileUtils.unZipFile.
         */
        private void handleUnzipFile( ResponseEntity<byte[]> response, File zipFileTmp,
                                     String confBackFliePath,String zipFileName) throws Exception {
            FileOutputStream fileOutputStream = new FileOutputStream(zipFileTmp);
            byte[] data = response.getBody();
            fileOutputStream.write(data);
            fileOutputStream.flush();
            fileOutputStream.close();

            BaspFileUtils.unZipFile(confBackFliePath,zipFileName);
        }

        /**
         * Each header value is URL-decoded and resolved against the directory through
         * BaspFileUtils.getRealFile. A file that does not exist is skipped, and a name that cannot
         * be decoded is logged and ignored.
         */
        private void   synNeedDeleteFile( ResponseEntity<byte[]> response, String confBackFliePath) {
            List<String> delFiles = response.getHeaders().get(NOAH_FILE_SYN_HEADER);
            if (null != delFiles && !delFiles.isEmpty()) {
                for (String delFileName : delFiles) {
                    try {
                        String  delFileNameDecoder = URLDecoder.decode(delFileName, "UTF-8");
                        File delFile = BaspFileUtils.getRealFile(confBackFliePath, delFileNameDecoder);
                        if (delFile.exists()) {
                            delFile.delete();
                            log.info("delete file success,filename={}", delFileNameDecoder);
                        }
                    } catch (UnsupportedEncodingException e) {
                        log.warn("Decode failed var={}", delFileName);
                    }
                }
            }
        }
    }
}
