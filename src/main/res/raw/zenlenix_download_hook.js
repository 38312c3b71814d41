// Page side of the blob download bridge, injected at document start.
// The app replaces the placeholder in useArrayBuffer with true or false before injecting it.
// Wire format shared with NativeDownloads (replies carry no id, so one download
// and one request at a time):
//   {"type":"start","name":N,"mimeType":M,"size":S}  reply {"ok":true} or {"ok":false,"error":E}
//   chunk: an ArrayBuffer, or {"type":"chunk","data":"<base64>"}  no reply
//   {"type":"finish"}  reply as for start
//   {"type":"cancel"}  after any error; reply {"ok":true}
(function () {
  if (window.__zenlenixNativeDownload) return;

  var useArrayBuffer = __ZENLENIX_ARRAY_BUFFER__;
  var CHUNK_SIZE = 256 * 1024;
  var queue = Promise.resolve();
  var waiting = null;

  function bridge() {
    var b = window.ZenlenixNativeDownloads;
    if (!b) throw new Error("bridge unavailable");
    b.onmessage = function (event) {
      var done = waiting;
      waiting = null;
      if (done) done(event.data);
    };
    return b;
  }

  // Posts a message and settles on the one reply that follows it.
  function request(message) {
    return new Promise(function (resolve, reject) {
      var b = bridge();
      waiting = function (data) {
        var reply = null;
        try { reply = JSON.parse(data); } catch (e) {}
        if (reply && reply.ok === true) resolve();
        else reject(new Error((reply && reply.error) || "rejected"));
      };
      b.postMessage(JSON.stringify(message));
    });
  }

  function toBase64(buffer) {
    var bytes = new Uint8Array(buffer);
    var binary = "";
    for (var i = 0; i < bytes.length; i += 0x8000) {
      binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(binary);
  }

  function sendChunks(blob, offset) {
    if (offset >= blob.size) return Promise.resolve();
    return blob.slice(offset, offset + CHUNK_SIZE).arrayBuffer().then(function (buffer) {
      if (useArrayBuffer) bridge().postMessage(buffer);
      else bridge().postMessage(JSON.stringify({type: "chunk", data: toBase64(buffer)}));
      return sendChunks(blob, offset + CHUNK_SIZE);
    });
  }

  function download(url, name) {
    return fetch(url).then(function (response) {
      if (!response.ok) throw new Error("HTTP " + response.status);
      return response.blob();
    }).then(function (blob) {
      return request({
        type: "start",
        name: name,
        mimeType: blob.type || "application/octet-stream",
        size: blob.size
      }).then(function () {
        return sendChunks(blob, 0);
      });
    }).then(function () {
      return request({type: "finish"});
    }).catch(function () {
      waiting = null;
      // Waits for the cancel's reply too, so it cannot be taken for the next start's.
      return request({type: "cancel"}).catch(function () {});
    });
  }

  window.__zenlenixNativeDownload = function (url, name) {
    queue = queue.then(function () { return download(url, name); });
    return queue;
  };
})();
