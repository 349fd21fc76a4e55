// 播放页：打开播放器框架（#playiframe）中的视频
if (document.getElementById('playiframe') != null) {
    window.location.href = document.getElementById('playiframe').src;
}
