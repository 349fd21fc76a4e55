// 模块搜索脚本的共用函数。搜索页文本在 data 中（换行写作 {bgd_br}，script 写作 {bgd_script}），
// moduleProtocol 与 moduleDomain 来自模块清单。各模块的 search_tasker.js 定义 checkErrorResult()、
// parserResultItem() 与 getPagesParam()（返回总页数的字符串）。

// s 中 a 之后、下一个 b 之前的文本；没有 a 时为空串，没有 b 时到结尾
function between(s, a, b) {
    var i = s.indexOf(a);
    if (i < 0) return '';
    i += a.length;
    var j = b ? s.indexOf(b, i) : -1;
    return j < 0 ? s.substring(i) : s.substring(i, j);
}

// 去掉标签后的文本
function textOf(html) {
    return html.replace(/\{bgd_br\}/g, ' ').replace(/<[^>]*>/g, '').replace(/&nbsp;/g, ' ').replace(/&amp;/g, '&')
        .replace(/\s+/g, ' ').replace(/^ | $/g, '');
}

// "//x" 与 "/x" 补全为模块站点的地址
function pathConvert(url) {
    if (url.indexOf('//') == 0) return moduleProtocol + ':' + url;
    if (url.indexOf('/') == 0) return moduleProtocol + '://' + moduleDomain + url;
    return url;
}

// 一条结果；info 中的换行写作 {bgd_br}
function resultItem(name, image, link, info) {
    return '{bgd_items_name}' + name + '{bgd_items_image}' + image + '{bgd_items_link}' + link + '{bgd_items_info}' + info;
}

function joinItems(items) {
    return items.join('{bgd_items_split}');
}

// 没有解析出结果时的提示
function checkItems(items) {
    return items.length > 0 ? 'SUCCESS' : '解析该搜索源时出现问题。';
}

// myui 模板站点的结果列表：<li class="clearfix"> 分隔，标题 <h4 class="title">，封面 data-original，
// 详情链接 "btn btn-sm btn-default hidden-xs"，简介为 detail 中的各行
function myuiItems(region) {
    var items = [], parts = region.split('<li class="clearfix">');
    for (var i = 1; i < parts.length; i++) {
        var p = parts[i], lines = [];
        var rows = between(between(p, '<div class="detail">', '<p class="margin-0">'), '</h4>', null).split('</p>');
        for (var j = 0; j < rows.length; j++) {
            var t = textOf(rows[j]);
            if (t != '') lines.push(t);
        }
        items.push(resultItem(textOf(between(p, '<h4 class="title">', '</h4>')), pathConvert(between(p, 'data-original="', '"')),
            pathConvert(between(p, '"btn btn-sm btn-default hidden-xs" href="', '"')), lines.join('{bgd_br}')));
    }
    return items;
}

// myui 模板站点的总页数：最后一个页码链接中 ---------- 与 ---.html 之间的数字
function myuiPages() {
    if (data.indexOf('<ul class="myui-page text-center clearfix">') < 0) return '1';
    var links = data.split('<li><a class="btn btn-default" href="');
    return between(links[links.length - 1], '----------', '---.html');
}

var MYUI_NO_RESULT = '没有找到您想要的结果哦！';
var MYUI_LIST = '<div class="myui-panel_bd col-pd clearfix">';

// 布丁520 式的 JSON 搜索接口（布丁520、Dfys6）：返回条目数组，没有结果时为 "    []"
function jsonApiError() {
    if (data == '    []') return '没有找到相关条目';
    try {
        JSON.parse(data);
    } catch (e) {
        return '解析列表失败';
    }
    return 'SUCCESS';
}

function jsonApiItems() {
    var items = [], list = JSON.parse(data);
    for (var i = 0; i < list.length; i++) {
        var v = list[i];
        items.push(resultItem(v.title, pathConvert(v.thumb), pathConvert(v.url), '地区：' + v.area + '  年代：' + v.time + '{bgd_br}演员/声优：' + v.star));
    }
    return joinItems(items);
}
