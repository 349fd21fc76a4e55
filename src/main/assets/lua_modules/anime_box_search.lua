-- 番剧屋（b.mstat.top）搜索：列出与关键词相关的番剧，点按的番剧在应用内浏览器中打开
local site = "http://b.mstat.top"
local html = app.get(site .. "/search.php?searchword=" .. app.encode(keyword))
if html == nil then
    app.toast("番剧屋加载失败，请检查网络连接")
    return
end

local names, links = {}, {}
for link, name in string.gmatch(html, '<a class="anime%-item" href="([^"]*)" title="([^"]*)"') do
    if string.sub(link, 1, 1) == "/" then
        link = site .. link
    end
    table.insert(names, name)
    table.insert(links, link)
end

if #names == 0 then
    app.toast("番剧屋：没有找到与“" .. keyword .. "”相关的番剧")
    return
end
app.list("番剧屋：" .. keyword, names, links)
