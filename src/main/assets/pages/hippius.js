// The page's side of the native bridge: call(plugin, action, args) answers a Promise.
window.HippiusBridge = {
  seq: 0,
  calls: {},
  call: function (plugin, action, args) {
    var id = String(++this.seq), calls = this.calls;
    return new Promise(function (resolve, reject) {
      calls[id] = {resolve: resolve, reject: reject};
      HippiusNative.exec(plugin, action, JSON.stringify(args || {}), id);
    });
  },
  onSuccess: function (id, data) { var c = this.calls[id]; if (c) c.resolve(data); },
  onError: function (id, data) { var c = this.calls[id]; if (c) c.reject(data); }
};
