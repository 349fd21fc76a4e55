// 播放页：MacPlayer.Parse 与 MacPlayer.PlayUrl 就绪后打开解析后的视频地址
var playerTimer = setInterval(function () {
    if (typeof MacPlayer != 'undefined' && typeof MacPlayer.Parse != 'undefined' && typeof MacPlayer.PlayUrl != 'undefined') {
        clearInterval(playerTimer);
        window.location.href = MacPlayer.Parse + MacPlayer.PlayUrl;
    }
}, 500);
