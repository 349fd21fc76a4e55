// 播放页：打开页面中播放器（<video>）的视频
if (document.getElementsByTagName('video').length > 0) {
    window.location.href = document.getElementsByTagName('video')[0].src;
}
