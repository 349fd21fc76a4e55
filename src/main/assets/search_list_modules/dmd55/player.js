// 播放页：第二个 iframe 是播放器，打开其中的视频
if (document.getElementsByTagName('iframe').length > 1) {
    window.location.href = document.getElementsByTagName('iframe')[1].src;
}
