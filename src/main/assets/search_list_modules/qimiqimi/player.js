// 播放页：MacPlayer.PlayUrl 就绪后打开站点自己的解析页
var playerTimer = setInterval(function () {
    if (typeof MacPlayer != 'undefined' && typeof MacPlayer.PlayUrl != 'undefined') {
        clearInterval(playerTimer);
        window.location.href = '/qimiqimidz/index.php?url=' + MacPlayer.PlayUrl;
    }
}, 500);
