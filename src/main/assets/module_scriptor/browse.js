// 番剧详情页（DetailsBrowseActivity 加载的各模块 browse.html）共用的脚本：页面骨架与 DetailsBrowseActivity 调用的函数。
// 模块的 browse.html 定义 parseDetails(html)，返回 {intro: 简介, lists: [{name: 线路名, episodes: [[集名, 链接], ...]}, ...]}。
// 点按一集时打开 bgm_jump://链接（去掉协议），由 DetailsBrowseActivity 交给播放页。
var moduleProtocol = 'http', moduleDomain = '';

document.write('<style>' +
    'body { margin: 0; font-family: sans-serif; background: #ffffff; color: #212121; }' +
    'body.dark { background: #212121; color: #bdbdbd; }' +
    '#loading { padding: 16px; text-align: center; color: #757575; }' +
    '#header { display: flex; padding: 16px; }' +
    '#cover { width: 100px; height: 140px; object-fit: cover; border-radius: 5px; background: #e0e0e0; }' +
    '#meta { padding-left: 16px; } #name { margin: 0 0 8px 0; font-size: 18px; } #info { margin: 0; font-size: 13px; color: #757575; }' +
    '#intro { padding: 0 16px; font-size: 14px; line-height: 1.6; } #lists { padding: 0 16px 16px 16px; } h3 { font-size: 15px; }' +
    'a.ep { display: inline-block; margin: 0 8px 8px 0; padding: 8px 12px; border-radius: 4px; background: #eeeeee; color: #212121; text-decoration: none; }' +
    'body.dark a.ep { background: #424242; color: #bdbdbd; }' +
    '</style>' +
    '<div id="loading">正在加载中...</div>' +
    '<div id="header"><img id="cover"><div id="meta"><h2 id="name"></h2><p id="info"></p></div></div>' +
    '<div id="intro"></div><div id="lists"></div>');

// DetailsBrowseActivity 把换行写作 <bgm_br>，引号写作 <bgm_quote>
function untask(s) {
    return s.split('<bgm_br>').join('\n').split('<bgm_quote>').join('"');
}

function esc(s) {
    return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function configUIMode(mode) {
    document.body.className = mode;
}

function configDomain(protocol, domain) {
    moduleProtocol = protocol;
    moduleDomain = domain;
}

function unmountLoading() {
    document.getElementById('loading').style.display = 'none';
}

function configImageUrl(url) {
    document.getElementById('cover').src = untask(url);
}

function configAnimeName(name) {
    document.getElementById('name').innerText = untask(name);
}

function configAnimeInfo(info) {
    document.getElementById('info').innerHTML = esc(untask(info)).split('\n').join('<br>');
}

function configAnimeIntroduce(text) {
    document.getElementById('intro').innerText = untask(text);
}

// 详情页的网页源码：由模块的 parseDetails 取出简介与播放列表
function pushDetailsPage(html) {
    var details = parseDetails(untask(html)), out = '';
    if (details.intro) document.getElementById('intro').innerText = details.intro;
    for (var i = 0; i < details.lists.length; i++) {
        var list = details.lists[i];
        if (list.episodes.length == 0) continue;
        out += '<h3>' + esc(list.name) + '</h3><div class="episodes">';
        for (var j = 0; j < list.episodes.length; j++) {
            out += '<a class="ep" href="bgm_jump://' + esc(list.episodes[j][1].replace(/^https?:\/\//, '')) + '">' + esc(list.episodes[j][0]) + '</a>';
        }
        out += '</div>';
    }
    document.getElementById('lists').innerHTML = out == '' ? '<p>没有找到播放列表</p>' : out;
}

// 以下与 module_scriptor/search_tasker.js 中的同名函数相同，供 parseDetails 使用
function between(s, a, b) {
    var i = s.indexOf(a);
    if (i < 0) return '';
    i += a.length;
    var j = b ? s.indexOf(b, i) : -1;
    return j < 0 ? s.substring(i) : s.substring(i, j);
}

function textOf(html) {
    return html.replace(/<[^>]*>/g, '').replace(/&nbsp;/g, ' ').replace(/&amp;/g, '&').replace(/\s+/g, ' ').replace(/^ | $/g, '');
}

function pathConvert(url) {
    if (url.indexOf('//') == 0) return moduleProtocol + ':' + url;
    if (url.indexOf('/') == 0) return moduleProtocol + '://' + moduleDomain + url;
    return url;
}

// myui 模板的详情页（Gimy 剧迷及同模板的站点）：线路为 <div class="myui-panel myui-panel-bg clearfix">，简介在 text-collapse content 中
function myuiDetails(html) {
    var lists = [], boxes = between(html, '<div class="col-md-wide-7 col-xs-1 padding-0">', '<!-- 下載地址-->').split('<div class="myui-panel myui-panel-bg clearfix">');
    for (var i = 1; i < boxes.length; i++) {
        var episodes = [], items = boxes[i].split('<li class="col-lg-8 col-md-7 col-sm-6 col-xs-4">');
        for (var j = 1; j < items.length; j++) {
            episodes.push([textOf(between(items[j], '">', '</a>')), pathConvert(between(items[j], '<a class="btn btn-default" href="', '"'))]);
        }
        lists.push({name: textOf(between(boxes[i], '<h3 class="title">', '</h3>')), episodes: episodes});
    }
    return {intro: textOf(between(html, '<div class="col-pd text-collapse content">', '</div>')), lists: lists};
}

// 布丁520 式的详情页（布丁520、Dfys6）：简介在 <div class="des2"> 中，剧集在 stab11 与 stab12 之间
function des2Details(html) {
    var episodes = [], links = between(html, '<div id="stab11"', '<div id="stab12"').split('<!-- <li><a').join('<span').split('<a ');
    for (var i = 1; i < links.length; i++) {
        episodes.push([textOf(between(links[i], '">', '</a>')), pathConvert(between(links[i], 'href="', '">'))]);
    }
    return {intro: textOf(between(html, '<div class="des2"><b>剧情：</b>', '</div>')), lists: [{name: '剧集列表', episodes: episodes}]};
}
