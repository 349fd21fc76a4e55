// 播放页：站点页面中第一个 iframe 是播放器，打开其中的视频
if (window.location.href.indexOf('yinghua') >= 0 && document.getElementsByTagName('iframe').length > 0) {
    window.location.href = document.getElementsByTagName('iframe')[0].src;
}
